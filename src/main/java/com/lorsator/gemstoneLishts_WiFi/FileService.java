package com.lorsator.gemstoneLishts_WiFi;

import android.os.Environment;

import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Export folders under the public Documents directory:
 * GemstoneLights_Data/PixelsMode, GemstoneLights_Data/CustomizeMode and
 * GemstoneLights_Data/Firmwares. The controller screens list these folders for import.
 */
public class FileService {

    public static final String DATA_DIR = "GemstoneLights_Data";
    public static final String PIXELS_MODE_DIR = DATA_DIR + "/PixelsMode";
    public static final String CUSTOMIZE_MODE_DIR = DATA_DIR + "/CustomizeMode";
    public static final String FIRMWARES_DIR = DATA_DIR + "/Firmwares";

    /**
     * Bytes reserved for the list name at the start of a PixelsMode file.
     */
    private static final int NAME_LENGTH = 13;

    public FileService() {
    }

    /**
     * Creates the three export folders if they are missing. Needs WRITE_EXTERNAL_STORAGE.
     */
    public void createFolders() {
        mkdirs(PIXELS_MODE_DIR);
        mkdirs(CUSTOMIZE_MODE_DIR);
        mkdirs(FIRMWARES_DIR);
    }

    /**
     * Writes the colour list to GemstoneLights_Data/PixelsMode/&lt;list name&gt;, replacing an
     * existing file of that name, in the form the controller screens' importPix reads back:
     * two-digit hex byte tokens separated by single spaces. Bytes 0..12 are the name (UTF-8,
     * cut to 13 bytes and padded with spaces), bytes 13..14 the entry count, high byte first,
     * then five bytes per entry: red, green, blue, white, brightness. The brightness is the one in
     * effect for the entry: its own fifth field, else the last one before it, else 255.
     * Failures (no permission, no storage) are only logged.
     */
    public void savePix(ColorListMode mode) {
        if (mode == null) {
            return;
        }
        // Null colours still write a file: the name and a count of 0.
        String[] groups = mode.getColors() == null ? new String[0] : mode.getColors().split("&");
        int count = 0;
        // Sized for every group. Blank groups are skipped, so only the first count slots are
        // filled.
        int[][] entries = new int[groups.length][];
        int brightness = 255;
        for (String group : groups) {
            if (group.trim().length() == 0) {
                continue;
            }
            String[] values = group.split(",");
            // Brightness carries forward, e.g. "1,2,3,4,100&5,6,7,8" writes 100 for both entries.
            if (values.length >= 5) {
                brightness = toByte(values[4]);
            }
            int[] entry = new int[5];
            for (int i = 0; i < 4; i++) {
                entry[i] = i < values.length ? toByte(values[i]) : 0;
            }
            entry[4] = brightness;
            entries[count++] = entry;
        }
        // The count must fit two bytes, so entries past 65535 are dropped.
        if (count > 0xFFFF) {
            count = 0xFFFF;
        }

        // Each token takes at most three characters: a space and two hex digits.
        StringBuilder builder = new StringBuilder((NAME_LENGTH + 2 + count * 5) * 3);
        byte[] name = nameBytes(mode.getName());
        for (int i = 0; i < NAME_LENGTH; i++) {
            // Short names are padded with 0x20, e.g. "Red" gives 52 65 64 followed by ten 20
            // tokens.
            appendToken(builder, i < name.length ? name[i] & 0xFF : ' ');
        }
        // For example, 300 entries give 01 2C.
        appendToken(builder, (count >> 8) & 0xFF);
        appendToken(builder, count & 0xFF);
        for (int i = 0; i < count; i++) {
            for (int value : entries[i]) {
                appendToken(builder, value);
            }
        }

        File dir = mkdirs(PIXELS_MODE_DIR);
        if (dir == null) {
            return;
        }
        // A list with the same cleaned name overwrites the earlier file.
        File file = new File(dir, fileName(mode));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            // The text holds only hex digits and spaces, so ASCII encodes it exactly.
            out.write(builder.toString().getBytes("US-ASCII"));
            out.flush();
        } catch (IOException e) {
            Logger.w("FileService/savePix-->" + e.getMessage());
        } catch (SecurityException e) {
            Logger.w("FileService/savePix-->" + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the folder, created if needed, or null when it cannot be made.
     */
    private File mkdirs(String path) {
        try {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (root == null) {
                return null;
            }
            File dir = new File(root.getAbsolutePath(), path);
            // isDirectory is tested first because mkdirs returns false for a folder that already
            // exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Logger.w("FileService/mkdirs--> cannot create " + dir.getAbsolutePath());
                return null;
            }
            return dir;
        } catch (SecurityException e) {
            Logger.w("FileService/mkdirs-->" + e.getMessage());
            return null;
        }
    }

    /**
     * Space before every token but the first, then two upper-case hex digits.
     */
    private static void appendToken(StringBuilder builder, int value) {
        if (builder.length() > 0) {
            builder.append(' ');
        }
        // Masking keeps negative bytes to two digits, e.g. -1 gives FF.
        String hex = Integer.toHexString(value & 0xFF).toUpperCase();
        if (hex.length() < 2) {
            builder.append('0');
        }
        builder.append(hex);
    }

    /**
     * Parses one colour value and clamps it to 0..255; anything unparsable counts as 0.
     */
    private static int toByte(String value) {
        int v;
        try {
            v = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        // For example, 300 becomes 255 and -5 becomes 0.
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * The UTF-8 bytes of name, cut on a character boundary so that they fit NAME_LENGTH.
     */
    private static byte[] nameBytes(String name) {
        if (name == null) {
            return new byte[0];
        }
        try {
            String cut = name;
            byte[] bytes = cut.getBytes("UTF-8");
            // Drops one character, or one surrogate pair, at a time until the name fits. For
            // example, seven 2-byte characters (14 bytes) become six (12 bytes), and the last byte
            // is padded.
            while (bytes.length > NAME_LENGTH && cut.length() > 0) {
                int end = cut.length() - 1;
                // Keeps a surrogate pair together, since a lone half would encode as '?'.
                if (end > 0 && Character.isLowSurrogate(cut.charAt(end))
                        && Character.isHighSurrogate(cut.charAt(end - 1))) {
                    end--;
                }
                cut = cut.substring(0, end);
                bytes = cut.getBytes("UTF-8");
            }
            return bytes;
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * The list name with path and reserved characters replaced by '_'; an empty name becomes
     * "ColorList_&lt;id&gt;".
     */
    private static String fileName(ColorListMode mode) {
        String name = mode.getName() == null ? "" : mode.getName().trim();
        // Replaces backslash, slash, colon, * ? " < > |, and control characters 0x00..0x1F.
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
        // "." and ".." would name the folder itself or its parent.
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = "ColorList_" + mode.getId();
        }
        return name;
    }
}
