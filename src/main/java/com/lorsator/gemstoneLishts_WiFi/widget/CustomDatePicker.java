package com.lorsator.gemstoneLishts_WiFi.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

/**
 * Date and time picker dialog limited to the range [start, end], both given as
 * "yyyy-MM-dd HH:mm". {@link #show(String)} opens an AlertDialog with one NumberPicker column per
 * shown field, preset to the given time; its positive button passes the chosen time to
 * {@link ResultHandler#handle(String)}, always as a full "yyyy-MM-dd HH:mm" string.
 * <p>
 * Columns: year, month and day by default, plus hour and minute. showYear(false) hides the year;
 * showTimeMode(true) shows hour and minute only. A hidden field keeps the value passed to show.
 * The columns carry the tags "year", "month", "day", "hour" and "minute".
 */
public class CustomDatePicker {

    /**
     * Receives the confirmed time as "yyyy-MM-dd HH:mm".
     */
    public interface ResultHandler {
        void handle(String time);
    }

    /**
     * These are indices into every int[5] time here, in the order of the string, so compare can go
     * field by field.
     */
    private static final int YEAR = 0, MONTH = 1, DAY = 2, HOUR = 3, MINUTE = 4;
    private static final String[] TAGS = {"year", "month", "day", "hour", "minute"};
    /**
     * This is the text placed before each column; the first shown column gets none.
     */
    private static final String[] SEPARATORS = {"", "-", "-", " ", ":"};

    private final Context mContext;
    private final ResultHandler mHandler;
    private final int[] mStart;
    private final int[] mEnd;
    private boolean mTimeMode = false;
    private boolean mShowYear = true;
    private boolean mLoop = false;

    /** Columns of the dialog being shown; null for hidden fields. */
    private final NumberPicker[] mPickers = new NumberPicker[5];
    /** The time passed to show, which supplies the hidden fields. */
    private int[] mSelected;
    private AlertDialog mDialog;

    public CustomDatePicker(Context context, ResultHandler resultHandler, String startDate, String endDate) {
        mContext = context;
        mHandler = resultHandler;
        // A missing or unreadable start or end falls back field by field to 1970-01-01 00:00 and
        // 2099-12-31 23:59.
        mStart = parse(startDate, new int[]{1970, 1, 1, 0, 0});
        mEnd = parse(endDate, new int[]{2099, 12, 31, 23, 59});
        // A start later than the end is swapped, so mStart <= mEnd holds from here on.
        if (compare(mStart, mEnd) > 0) {
            // The clone is taken first because the next line overwrites mStart.
            int[] swap = mStart.clone();
            System.arraycopy(mEnd, 0, mStart, 0, 5);
            System.arraycopy(swap, 0, mEnd, 0, 5);
        }
    }

    /**
     * true shows only the hour and minute columns; false (the default) shows the date columns too.
     */
    public void showTimeMode(boolean timeMode) {
        mTimeMode = timeMode;
    }

    /**
     * false hides the year column (default true).
     */
    public void showYear(boolean show) {
        mShowYear = show;
    }

    /**
     * true lets every column wrap round from its last value to its first (default false).
     */
    public void setIsLoop(boolean loop) {
        mLoop = loop;
    }

    /**
     * Opens the dialog preset to time ("yyyy-MM-dd HH:mm"). Fields that are missing or out of
     * range are corrected, and the result is kept within [start, end].
     */
    public void show(String time) {
        // Missing fields default to the start. normalize runs before clampToRange: 2016-02-30
        // becomes 2016-02-29 first and is only then checked against [start, end].
        mSelected = clampToRange(normalize(parse(time, mStart.clone())));
        // Only one dialog is open at a time; calling show again replaces it.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int padding = Math.round(16 * mContext.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);

        boolean first = true;
        for (int field = YEAR; field <= MINUTE; field++) {
            // Cleared on every show, so pickers left over from an earlier dialog or mode are never
            // read.
            mPickers[field] = null;
            if (!isShown(field)) {
                continue;
            }
            if (!first) {
                TextView separator = new TextView(mContext);
                separator.setText(SEPARATORS[field]);
                separator.setGravity(Gravity.CENTER);
                row.addView(separator, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            first = false;
            NumberPicker picker = new NumberPicker(mContext);
            picker.setTag(TAGS[field]);
            // Values are only chosen by scrolling, so the keyboard never holds an uncommitted value.
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (field != YEAR) {
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        return String.format(Locale.US, "%02d", value);
                    }
                });
            }
            mPickers[field] = picker;
            row.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Ranges are set before the values because NumberPicker keeps setValue within the current
        // range. Only the year is limited to start and end; a time outside the range is clamped
        // when confirmed.
        setRange(YEAR, mStart[YEAR], mEnd[YEAR]);
        setRange(MONTH, 1, 12);
        // The day range comes from the preset year and month, so 2016-02 gives 1..29.
        setRange(DAY, 1, daysInMonth(mSelected[YEAR], mSelected[MONTH]));
        setRange(HOUR, 0, 23);
        setRange(MINUTE, 0, 59);
        for (int field = YEAR; field <= MINUTE; field++) {
            if (mPickers[field] != null) {
                mPickers[field].setValue(mSelected[field]);
            }
        }
        // The day column follows the month length of the chosen year and month.
        NumberPicker.OnValueChangeListener dayUpdater = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // readValues supplies a hidden year from mSelected, so February still follows leap
                // years when the year column is hidden.
                int[] values = readValues();
                setRange(DAY, 1, daysInMonth(values[YEAR], values[MONTH]));
            }
        };
        if (mPickers[YEAR] != null) {
            mPickers[YEAR].setOnValueChangedListener(dayUpdater);
        }
        if (mPickers[MONTH] != null) {
            mPickers[MONTH].setOnValueChangedListener(dayUpdater);
        }

        mDialog = new AlertDialog.Builder(mContext)
                .setView(row)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This uses the same normalize and clamp as show, so handle always gets a
                        // valid time within [start, end].
                        String result = format(clampToRange(normalize(readValues())));
                        if (mHandler != null) {
                            mHandler.handle(result);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        mDialog.show();
    }

    private boolean isShown(int field) {
        if (mTimeMode) {
            return field == HOUR || field == MINUTE;
        }
        // The year is shown unless showYear(false) was called; time mode hides it in any case.
        return field != YEAR || mShowYear;
    }

    private void setRange(int field, int min, int max) {
        NumberPicker picker = mPickers[field];
        if (picker == null) {
            return;
        }
        // Keeps the current value where it fits, otherwise the nearest bound, so a day of 31
        // becomes 30 on switching to April.
        int value = Math.max(min, Math.min(max, picker.getValue()));
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Wrapping is set after the range, because changing the range resets it.
        picker.setWrapSelectorWheel(mLoop);
    }

    /** The shown columns' values, with the hidden fields taken from the time passed to show. */
    private int[] readValues() {
        // Works on a clone, so reading never changes mSelected.
        int[] values = mSelected.clone();
        for (int field = YEAR; field <= MINUTE; field++) {
            if (mPickers[field] != null) {
                values[field] = mPickers[field].getValue();
            }
        }
        return values;
    }

    /** Brings every field into its calendar range; the year is limited to [start, end]. */
    private int[] normalize(int[] values) {
        values[YEAR] = Math.max(mStart[YEAR], Math.min(mEnd[YEAR], values[YEAR]));
        values[MONTH] = Math.max(1, Math.min(12, values[MONTH]));
        // This uses the already corrected year and month, so these lines must keep their order.
        values[DAY] = Math.max(1, Math.min(daysInMonth(values[YEAR], values[MONTH]), values[DAY]));
        values[HOUR] = Math.max(0, Math.min(23, values[HOUR]));
        values[MINUTE] = Math.max(0, Math.min(59, values[MINUTE]));
        return values;
    }

    private int[] clampToRange(int[] values) {
        // A time before start becomes start and one after end becomes end. Copies are returned, so
        // mStart and mEnd are never handed out.
        if (compare(values, mStart) < 0) {
            return mStart.clone();
        }
        if (compare(values, mEnd) > 0) {
            return mEnd.clone();
        }
        return values;
    }

    /**
     * Compares field by field, year first; this matches time order when every field is within its
     * calendar range.
     */
    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 5; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int daysInMonth(int year, int month) {
        switch (month) {
            case 2:
                // Gregorian leap rule: 2000 is a leap year and 1900 is not.
                boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leap ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * Reads year, month, day, hour and minute from "yyyy-MM-dd HH:mm". Any run of non-digits
     * separates two fields; a field that is missing or not a number keeps its value in fallback.
     */
    private static int[] parse(String text, int[] fallback) {
        int[] values = fallback.clone();
        if (text == null) {
            return values;
        }
        // Any run of non-digits splits fields, so "2016/3/5 8:07" also reads as 2016, 3, 5, 8, 7.
        // A minus sign is a separator, so no field comes out negative. A leading non-digit leaves
        // an empty first part, which is skipped.
        String[] parts = text.trim().split("\\D+");
        int field = 0;
        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }
            // Only the first five numbers are used.
            if (field > MINUTE) {
                break;
            }
            try {
                // A digit run too long for an int fails here; that field keeps its fallback but
                // still counts as read.
                values[field] = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                // keeps the fallback value
            }
            field++;
        }
        return values;
    }

    private static String format(int[] values) {
        // Fields are zero-padded, for example 2016-03-05 08:07.
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
                values[YEAR], values[MONTH], values[DAY], values[HOUR], values[MINUTE]);
    }
}
