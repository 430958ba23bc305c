package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One device timer (index 1..10). type selects what timingModel holds:
 * 0 on/off only (no model), 1 customize RGB and 5 customize RGBW (CustomizeMode), 2 preset
 * (SystemModel), 3 colour list RGB and 4 colour list RGBW (ColorListMode).
 * week: bit 0 Monday .. bit 6 Sunday, 0x1f working days, 0x7f every day, 0 once, 0x80 every year.
 * Years are full years (for example 2016); the device carries them as year - 2000.
 */
public class Timing implements Serializable {

    private int index;
    private int type;
    private String timingName;
    private int week;
    private int onYear;
    private int onMonth;
    private int onDay;
    private int onHour;
    private int onMinute;
    private int offYear;
    private int offMonth;
    private int offDay;
    private int offHour;
    private int offMinute;
    /**
     * Holds the class listed for the type in the class comment; it stays null for type 0 and for
     * types the frame reader does not handle.
     */
    private Serializable timingModel;

    public Timing() {
    }

    /**
     * A new timer for the given slot: on/off only, every day, named "Unname" (the name shown for
     * timers without a saved name), with on and off set to the current date and time so that the
     * date pickers get a valid preselection.
     */
    public Timing(int index) {
        this.index = index;
        this.type = 0;
        this.timingName = "Unname";
        this.week = 0x7F;
        Calendar calendar = Calendar.getInstance();
        onYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, while the stored month counts from 1, so January is 1.
        onMonth = calendar.get(Calendar.MONTH) + 1;
        onDay = calendar.get(Calendar.DAY_OF_MONTH);
        onHour = calendar.get(Calendar.HOUR_OF_DAY);
        onMinute = calendar.get(Calendar.MINUTE);
        // Off starts equal to on, which is a zero-length span until it is edited.
        offYear = onYear;
        offMonth = onMonth;
        offDay = onDay;
        offHour = onHour;
        offMinute = onMinute;
    }

    /**
     * Reads a WiFi 0x93 timer frame. The frame is the 0x0A add-timer payload written by
     * WifiTimingActivity behind the [command, packet] header:
     * [2] type, [3] index, [4] on year - 2000, [5..8] on month, day, hour, minute,
     * [9] off year - 2000, [10..13] off month, day, hour, minute, [14] week, then the model:
     * <ul>
     * <li>type 1: [15..17] r, g, b, [18] mode, [19] direction, [20] speed, [21] brightness,
     * [22] state, [23] effect count, then one r, g, b triple per effect from [24];</li>
     * <li>type 5: [15..18] r, g, b, w, [19] mode, [20] direction, [21] speed, [22] brightness,
     * [23] state, [24] effect count, then one r, g, b, w group per effect from [25];</li>
     * <li>type 2: [15] mode, [16] effect, [17] direction, [18] speed, [19] lightness,
     * [20] state;</li>
     * <li>types 3 and 4: the brightness-scaled pixels from [26], r, g, b (type 3) or r, g, b, w
     * (type 4) each, as far as the frame reaches.</li>
     * </ul>
     * Bytes past the end of the frame read as 0.
     */
    public Timing(byte[] frame, String name) {
        this.timingName = name;
        // With a null frame, everything but the name stays 0 and timingModel stays null, so the
        // timer reads as type 0 (on/off only).
        if (frame == null) {
            return;
        }
        type = u(frame, 2);
        index = u(frame, 3);
        // The device byte is the year minus 2000, so byte 16 gives 2016 and the range is
        // 2000..2255.
        onYear = u(frame, 4) + 2000;
        onMonth = u(frame, 5);
        onDay = u(frame, 6);
        onHour = u(frame, 7);
        onMinute = u(frame, 8);
        offYear = u(frame, 9) + 2000;
        offMonth = u(frame, 10);
        offDay = u(frame, 11);
        offHour = u(frame, 12);
        offMinute = u(frame, 13);
        week = u(frame, 14);
        // For type 0 and for types above 5, no model is read and timingModel stays null.
        if (type == 1 || type == 5) {
            CustomizeMode customizeMode = new CustomizeMode();
            customizeMode.setRed(u(frame, 15));
            customizeMode.setGreen(u(frame, 16));
            customizeMode.setBlue(u(frame, 17));
            // p walks the rest of the layout, which moves one byte further when type 5 adds white.
            int p = 18;
            if (type == 5) {
                customizeMode.setWhite(u(frame, p++));
            }
            customizeMode.setMode(u(frame, p++));
            customizeMode.setDirection(u(frame, p++));
            customizeMode.setSpeed(u(frame, p++));
            customizeMode.setBrightness(u(frame, p++));
            customizeMode.setState(u(frame, p++));
            int count = u(frame, p++);
            // Type 1 effects carry r, g, b only (the sender drops white), type 5 carries all four.
            int size = type == 1 ? 3 : 4;
            // This caps count at the whole groups left in the frame. For example, a 30-byte type 1
            // frame with p = 24 fits (30 - 24) / 3 = 2 effects even if the count byte says 5. The
            // max keeps a frame that ends before p from giving a negative count.
            int fit = Math.max(0, (frame.length - p) / size);
            if (count > fit) {
                count = fit;
            }
            // efLength is the capped count, so it equals the number of entries added below.
            customizeMode.setEfLength(count);
            if (count == 0) {
                // No colours: the app's marker, which the sender turns back into one white entry.
                customizeMode.setEffect("Undefined");
            }
            for (int i = 0; i < count; i++) {
                int q = p + i * size;
                // Type 1 groups are three bytes, so white is written as 0 and every entry keeps
                // the r,g,b,w form, for example "255,0,0,0&".
                int w = type == 1 ? 0 : u(frame, q + 3);
                customizeMode.setEffectString(u(frame, q) + "," + u(frame, q + 1) + ","
                        + u(frame, q + 2) + "," + w + "&");
            }
            timingModel = customizeMode;
        } else if (type == 2) {
            SystemModel systemModel = new SystemModel();
            systemModel.setMode(u(frame, 15));
            systemModel.setEffect(u(frame, 16));
            systemModel.setDir(u(frame, 17));
            systemModel.setSpeed(u(frame, 18));
            systemModel.setLightness(u(frame, 19));
            systemModel.setState(u(frame, 20));
            timingModel = systemModel;
        } else if (type == 3 || type == 4) {
            // The sender writes pixels already scaled by their brightness, so they come back as
            // "r,g,b,w&" groups at full brightness; type 3 has no white, which reads as 0.
            int size = type == 3 ? 3 : 4;
            // Both list types start their pixels at 26, and bytes 15..25 are not read for them.
            int start = 26;
            // Trailing bytes that do not fill a whole group are dropped; a 40-byte type 3 frame
            // gives (40 - 26) / 3 = 4 pixels. A frame shorter than 26 bytes gives an empty colour
            // list.
            int count = Math.max(0, (frame.length - start) / size);
            StringBuilder colors = new StringBuilder();
            for (int i = 0; i < count; i++) {
                int q = start + i * size;
                int w = type == 3 ? 0 : u(frame, q + 3);
                colors.append(u(frame, q)).append(',')
                        .append(u(frame, q + 1)).append(',')
                        .append(u(frame, q + 2)).append(',')
                        .append(w).append('&');
            }
            ColorListMode colorListMode = new ColorListMode();
            colorListMode.setColors(colors.toString());
            timingModel = colorListMode;
        }
    }

    /**
     * Reads byte i as unsigned, so 0xFF gives 255 and not -1. An index past the end gives 0
     * instead of throwing.
     */
    private static int u(byte[] frame, int i) {
        return i < frame.length ? frame[i] & 0xFF : 0;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTimingName() {
        return timingName;
    }

    public void setTimingName(String timingName) {
        this.timingName = timingName;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getOnYear() {
        return onYear;
    }

    public void setOnYear(int onYear) {
        this.onYear = onYear;
    }

    public int getOnMonth() {
        return onMonth;
    }

    public void setOnMonth(int onMonth) {
        this.onMonth = onMonth;
    }

    public int getOnDay() {
        return onDay;
    }

    public void setOnDay(int onDay) {
        this.onDay = onDay;
    }

    public int getOnHour() {
        return onHour;
    }

    public void setOnHour(int onHour) {
        this.onHour = onHour;
    }

    public int getOnMinute() {
        return onMinute;
    }

    public void setOnMinute(int onMinute) {
        this.onMinute = onMinute;
    }

    public int getOffYear() {
        return offYear;
    }

    public void setOffYear(int offYear) {
        this.offYear = offYear;
    }

    public int getOffMonth() {
        return offMonth;
    }

    public void setOffMonth(int offMonth) {
        this.offMonth = offMonth;
    }

    public int getOffDay() {
        return offDay;
    }

    public void setOffDay(int offDay) {
        this.offDay = offDay;
    }

    public int getOffHour() {
        return offHour;
    }

    public void setOffHour(int offHour) {
        this.offHour = offHour;
    }

    public int getOffMinute() {
        return offMinute;
    }

    public void setOffMinute(int offMinute) {
        this.offMinute = offMinute;
    }

    public Serializable getTimingModel() {
        return timingModel;
    }

    public void setTimingModel(Serializable timingModel) {
        this.timingModel = timingModel;
    }

    @Override
    public String toString() {
        return "Timing{" +
                "index=" + index +
                ", type=" + type +
                ", timingName='" + timingName + '\'' +
                ", week=" + week +
                ", on=" + onYear + "-" + onMonth + "-" + onDay + " " + onHour + ":" + onMinute +
                ", off=" + offYear + "-" + offMonth + "-" + offDay + " " + offHour + ":" + offMinute +
                ", timingModel=" + timingModel +
                '}';
    }
}
