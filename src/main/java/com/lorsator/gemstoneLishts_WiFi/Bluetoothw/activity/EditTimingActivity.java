/*
 * Edits one timer entry (a Timing) and hands it back to the caller as an activity result. onCreate
 * makes its own copy of the incoming Timing, wires the views and fills in the time and weekday
 * displays. After that, the day checkboxes, the every-year switch, the name dialog and two date
 * pickers write straight into that copy. The lighting choice comes from one of three child
 * activities opened from a dialog: onActivityResult turns their result into a new model and type
 * code, and onResume redraws the mode area from that type. Saving returns the copy together with
 * the unchanged editType, but only while Bluetooth is connected.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.EffectAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.bean.SystemModel;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.CustomDatePicker;
import com.lorsator.gemstoneLishts_WiFi.widget.GlobalVariable;
import com.lorsator.gemstoneLishts_WiFi.widget.RecyclerViewItemClickListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditTimingActivity extends BaseActivity {

    /**
     * Preview views for the chosen lighting model; onResume picks which of them are visible from
     * the Timing's type code.
     */
    private ImageView modeImageView, effImageView, dirImageView;
    private RecyclerView effRecyclerView;
    /**
     * Effect entries split out of a custom mode's effect string on each onResume; they feed
     * mAdapter.
     */
    private List<String> effectList;
    /**
     * Created once, inside a global layout callback, because it needs the RecyclerView's measured
     * size; later resumes only refresh its list.
     */
    private EffectAdapter mAdapter;
    private TextView modeNameTextView;

    private TextView nameTextView;
    /**
     * The working copy being edited and the only object returned on save; almost every handler
     * reads or writes it.
     */
    private Timing mTiming;
    private TextView onTimerTextView, offTimerTextView;
    private TextView weekText;
    private LinearLayout onTimerLayout, offTimerLayout, nameLayout, modeLayout;
    private RelativeLayout weekLayout;
    //选择时间弹窗
    private CustomDatePicker repeatDatePicker, everyYearDatePicker;
    /**
     * Read from the launching intent and returned unchanged, so the caller can tell which kind of
     * edit this was.
     */
    private int editType;
    /**
     * Set by the on/off row click just before a picker opens, so the shared picker handler knows
     * whether to write the on fields or the off fields.
     */
    private boolean selectOnTime;
    private SwitchCompat everyYearSwitch;
    /**
     * Consulted in onActivityResult to choose between alternative type codes.
     */
    private ConfigModelDB configModelDB;
    //星期
    private boolean[] weekBool = new boolean[]{false, false, false, false, false, false, false};
    /**
     * Each box shares mOnCheckedChangeListener, and setChecked calls in reloadWeek also trigger it
     * when a box's state changes.
     */
    private CheckBox monDay, tuesDay, wednesDay, thursDay, friDay, saturDay, sunDay;
    /**
     * Rebuilds the week mask and the repeat text from every box's state on each toggle, so
     * weekBool must track the boxes exactly. Index 0 is Sunday and indexes 1 to 6 run Monday to
     * Saturday.
     */
    private CheckBox.OnCheckedChangeListener mOnCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()) {
                case R.id.wednesday_checkbox:
                    weekBool[3] = b;
                    break;
                case R.id.thursday_checkbox:
                    weekBool[4] = b;
                    break;
                case R.id.friday_checkbox:
                    weekBool[5] = b;
                    break;
                case R.id.saturday_checkbox:
                    weekBool[6] = b;
                    break;
                case R.id.tuesday_checkbox:
                    weekBool[2] = b;
                    break;
                case R.id.monday_checkbox:
                    weekBool[1] = b;
                    break;
                case R.id.sunday_checkbox:
                    weekBool[0] = b;
                    break;
            }
            // Resets the mask and re-sums it from all seven flags, rather than adjusting it for
            // only the box that changed.
            mTiming.setWeek(0);
            String weekStr = getString(R.string.repeat);

            int len = weekBool.length;
            for (int jj = 0; jj < len; jj++) {
                if (weekBool[jj]) {
                    // Appends each selected day name followed by two spaces, after the "repeat"
                    // label.
                    weekStr += GlobalVariable.WEEKS[jj] + "  ";
                    mTiming.setWeek(mTiming.getWeek() + GlobalVariable.WEEK_NUM[jj]);
                }
            }
            // Some masks have fixed labels: 0 means a single run, 0x1f working days and 0x7f every
            // day. Any other mask shows the list of day names built above.
            if (mTiming.getWeek() == 0) {
                weekText.setText(getString(R.string.repeat_single));
            } else if (mTiming.getWeek() == 0x1f) {
                weekText.setText(getString(R.string.repeat_working_day));
            } else if (mTiming.getWeek() == 0x7f) {
                weekText.setText(getString(R.string.repeat_everyday));
            } else {
                weekText.setText(weekStr);
            }

            Logger.w("EditTimingActivity/onCheckedChanged-->" + mTiming.getWeek());
        }
    };
    //模式图片
    private int[] modes = new int[]{
            R.mipmap.other_m0, R.mipmap.other_m1, R.mipmap.other_m9,
            R.mipmap.other_m6, R.mipmap.other_m4, R.mipmap.other_m3,
            R.mipmap.other_m5, R.mipmap.other_m7, R.mipmap.other_m11,
            R.mipmap.other_m12, R.mipmap.other_m13};
    //方向图片
    private int[] directions = new int[]{
            R.mipmap.f1, R.mipmap.f2, R.mipmap.f3,
            R.mipmap.f4, R.mipmap.f5};
    //特效图片
    private int[] effects = new int[]{
            R.mipmap.other_d1, R.mipmap.other_d2, R.mipmap.other_d3,
            R.mipmap.other_d4, R.mipmap.other_d5, R.mipmap.other_d6,
            R.mipmap.other_d7, R.mipmap.other_d8, R.mipmap.other_d9,
            R.mipmap.other_d10, R.mipmap.other_d11, R.mipmap.other_d12,
            R.mipmap.other_d13, R.mipmap.other_d14, R.mipmap.other_d15,
            R.mipmap.other_d16, R.mipmap.other_d17, R.mipmap.other_d18,
            R.mipmap.other_d19, R.mipmap.other_d20};
    /**
     * Back finishes without setting a result; save returns the edited Timing.
     */
    private ImageView backImageView, saveImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_timing);
        configModelDB = new ConfigModelDB(this);
        Intent intent = getIntent();
        // Round-trips the extra through Java serialization so later edits go to this activity's
        // own copy. Each IOException is only printed, which leaves a later stream or mTiming null.
        if (intent.hasExtra("timing")) {
            // 通过序列化复制一份 timing
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(bos);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                oos.writeObject(intent.getSerializableExtra("timing"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(bis);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mTiming = (Timing) ois.readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Defaults to 0 when absent; it is only passed back on save.
        editType = intent.getIntExtra("editType", 0);

        nameTextView = findViewById(R.id.timing_name_textView);
        nameTextView.setText(mTiming.getTimingName());

        modeNameTextView = findViewById(R.id.timing_mode_nameTextView);
        modeImageView = findViewById(R.id.mode_imageview);
        effImageView = findViewById(R.id.effect_imageview);
        dirImageView = findViewById(R.id.direction_imageview);
        effRecyclerView = findViewById(R.id.effect_recyclerView);
        effRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Tapping any effect item opens the same model-choice dialog as tapping the mode row; the
        // position is only logged.
        effRecyclerView.addOnItemTouchListener(new RecyclerViewItemClickListener(this,
                new RecyclerViewItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Logger.w("EditTimingActivity/onItemClick-->" + position);

                        modeAlertDialog();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));
        onTimerLayout = findViewById(R.id.timing_Ontime_layout);
        onTimerTextView = findViewById(R.id.timing_ontime_textView);
        offTimerLayout = findViewById(R.id.timing_Offtime_layout);
        offTimerTextView = findViewById(R.id.timing_offtime_textView);
        weekLayout = findViewById(R.id.timing_week_layout);
        weekText = findViewById(R.id.timing_week_TextView);
        monDay = findViewById(R.id.monday_checkbox);
        tuesDay = findViewById(R.id.tuesday_checkbox);
        wednesDay = findViewById(R.id.wednesday_checkbox);
        thursDay = findViewById(R.id.thursday_checkbox);
        friDay = findViewById(R.id.friday_checkbox);
        saturDay = findViewById(R.id.saturday_checkbox);
        sunDay = findViewById(R.id.sunday_checkbox);
        monDay.setOnCheckedChangeListener(mOnCheckedChangeListener);
        tuesDay.setOnCheckedChangeListener(mOnCheckedChangeListener);
        wednesDay.setOnCheckedChangeListener(mOnCheckedChangeListener);
        thursDay.setOnCheckedChangeListener(mOnCheckedChangeListener);
        friDay.setOnCheckedChangeListener(mOnCheckedChangeListener);
        saturDay.setOnCheckedChangeListener(mOnCheckedChangeListener);
        sunDay.setOnCheckedChangeListener(mOnCheckedChangeListener);

        nameLayout = findViewById(R.id.timing_name_layout);
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputName();
            }
        });
        modeLayout = findViewById(R.id.mode_container_lin);
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeAlertDialog();

            }
        });

        everyYearSwitch = findViewById(R.id.every_year_switch);
        // Turning the switch on sets the yearly flag 0x80, and turning it off resets the mask to
        // every day.
        everyYearSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showEveryYearOrRepeat(b);
            }
        });

        backImageView = findViewById(R.id.back_imageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveImageView = findViewById(R.id.save_imageView);
        saveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a Bluetooth connection the save is refused with a toast and the screen
                // stays open.
                if (!mApplication.bleConnected) {
                    ToastUtil.showShortToast(EditTimingActivity.this, getString(R.string.bluetooth_not_connected));
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("timing", mTiming);
                    intent.putExtra("editType", editType);
                    // The caller receives the edited copy under the same "timing" key it sent,
                    // plus editType.
                    EditTimingActivity.this.setResult(RESULT_OK, intent);
                    EditTimingActivity.this.finish();
                }
            }
        });

        onTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectOnTime must be set before the picker opens, because the picker's result
                // handler reads it.
                selectOnTime = true;
                selectTimeWithOn(true);
            }
        });

        offTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOnTime = false;
                selectTimeWithOn(false);
            }
        });
        // The pickers are built before the time rows can be tapped. The displays are filled only
        // after all views are found, because setTimeText and reloadWeek touch them.
        initDatePickers();
        setTimeText();
        reloadWeek();
        // If this changes the switch state, its listener runs showEveryYearOrRepeat. The explicit
        // visibility below also covers the case where the switch state is already right and no
        // listener runs.
        everyYearSwitch.setChecked(mTiming.getWeek() == 0x80);
        if (mTiming.getWeek() == 0x80) {
            weekLayout.setVisibility(View.GONE);
        } else {
            weekLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The order matters: modeAlertDialog's switch maps positions 0 to 2 onto the three child
     * activities, and position 3 ("Cancel") only dismisses.
     */
    private static String[] ITEMS = {"Custom", "Pre-set", "Builder","Cancel"};
    private AlertDialog mAlertDialog;

    /**
     * Offers the three ways of choosing lighting. Custom opens SelectSectionActivity with request
     * 3, Pre-set opens SelectModeActivity with request 2, and Builder opens CustomizeModeActivity
     * with request 1. Each is started with type 1, and the request codes must match the branches
     * in onActivityResult.
     */
    private void modeAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ListAdapter catalogsAdapter = new ArrayAdapter<String>(
                this, R.layout.mode_dialog_lin, ITEMS);
        builder.setAdapter(catalogsAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // mAlertDialog is already set at this point, since an item can only be clicked
                // after builder.show() has returned it.
                mAlertDialog.dismiss();
                switch (i) {
                    case 0:
                        Intent intent1 = new Intent(EditTimingActivity.this, SelectSectionActivity.class);
                        intent1.putExtra("type", 1);
                        startActivityForResult(intent1,3);
                        break;
                    case 1:
                        Intent intent = new Intent(EditTimingActivity.this, SelectModeActivity.class);
                        intent.putExtra("type", 1);
                        startActivityForResult(intent, 2);
                        break;
                    case 2:
                        Intent intent2 = new Intent(EditTimingActivity.this, CustomizeModeActivity.class);
                        intent2.putExtra("type", 1);
                        startActivityForResult(intent2, 1);
                        break;
                }
            }
        });
        mAlertDialog = builder.show();

    }

    /**
     * Runs after onActivityResult when a child activity returns, so the preview always reflects
     * the model that was just chosen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Type 0 hides the whole preview, types 1 and 5 show a custom mode, type 2 a system mode,
        // and types 3 and 4 show only the name text.
        if (mTiming.getType() == 0) {
            modeImageView.setVisibility(View.GONE);
            effImageView.setVisibility(View.GONE);
            dirImageView.setVisibility(View.GONE);
            effRecyclerView.setVisibility(View.GONE);
            modeNameTextView.setVisibility(View.GONE);
        } else if (mTiming.getType() == 1 ||
                mTiming.getType() == 5) {
            effImageView.setVisibility(View.GONE);
            modeImageView.setVisibility(View.VISIBLE);
            dirImageView.setVisibility(View.VISIBLE);
            effRecyclerView.setVisibility(View.VISIBLE);
            modeNameTextView.setVisibility(View.GONE);
            CustomizeMode customizeMode = (CustomizeMode) mTiming.getTimingModel();
            // The mode and direction values are used directly as indexes into modes (11 entries)
            // and directions (5 entries).
            modeImageView.setImageResource(modes[customizeMode.getMode()]);
            dirImageView.setImageResource(directions[customizeMode.getDirection()]);
            Logger.w("EditTimingActivity/回来-->");
            effectList = new ArrayList<>();
            // A null effect is given the default string "0,0,0,0&" through setEffectString before
            // it is split.
            if (customizeMode.getEffect() == null)
                customizeMode.setEffectString("0,0,0,0" + "&");
            // Only a string containing "&" is split. For example, "0,0,0,0&" yields the single
            // entry "0,0,0,0", because split drops the trailing empty part. A string without "&"
            // leaves the list empty.
            if (customizeMode.getEffect().indexOf("&") != -1) {

                String[] strings = customizeMode.getEffect().split("&");
                for (String str : strings) {
                    effectList.add(str);
                }
            }

            // A new one-shot listener is added on every resume and removes itself after its first
            // layout pass. It creates the adapter only if none exists yet.
            effRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Logger.w("EditTimingActivity/刷新-->");
                            if (mAdapter == null) {
                                mAdapter = new EffectAdapter(EditTimingActivity.this,
                                        effectList, effRecyclerView.getWidth(),
                                        effRecyclerView.getHeight(), true);
                                effRecyclerView.setAdapter(mAdapter);
                            }
                            effRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
            // On a later resume the adapter already exists, so the new list is pushed in directly.
            if (mAdapter != null)
                mAdapter.setList(effectList, -1, true);

        } else if (mTiming.getType() == 2) {
            modeImageView.setVisibility(View.VISIBLE);
            effImageView.setVisibility(View.VISIBLE);
            dirImageView.setVisibility(View.VISIBLE);
            effRecyclerView.setVisibility(View.GONE);
            modeNameTextView.setVisibility(View.GONE);
            SystemModel model = (SystemModel) mTiming.getTimingModel();
            // The model's mode, effect and dir values index the modes, effects (20 entries) and
            // directions arrays.
            modeImageView.setImageResource(modes[model.getMode()]);
            effImageView.setImageResource(effects[model.getEffect()]);
            dirImageView.setImageResource(directions[model.getDir()]);
        } else if (mTiming.getType() == 3 ||
                mTiming.getType() == 4) {
            modeImageView.setVisibility(View.GONE);
            effImageView.setVisibility(View.GONE);
            dirImageView.setVisibility(View.GONE);
            effRecyclerView.setVisibility(View.GONE);
            modeNameTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each branch replaces both the type code and the model on mTiming. A cancelled child activity
     * leaves the Timing untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {//customize
            // When the stored config model is 5 or 6, a custom result is typed 5 rather than 1;
            // the scene branch uses 4 rather than 3 in the same way.
            if(configModelDB.getConfigModel().getModel()==5 || configModelDB.getConfigModel().getModel()==6){
                mTiming.setType(5);
            }else {
                mTiming.setType(1);
            }

            CustomizeMode customizeMode = new CustomizeMode();
            customizeMode.setRed(data.getIntExtra("red", 0));
            customizeMode.setGreen(data.getIntExtra("green", 0));
            customizeMode.setBlue(data.getIntExtra("blue", 0));
            customizeMode.setWhite(data.getIntExtra("white", 0));
            customizeMode.setEffect(data.getStringExtra("effect"));
            customizeMode.setMode(data.getIntExtra("mode", 0));
            customizeMode.setDirection(data.getIntExtra("direction", 0));
            // Missing extras fall back to speed 230, brightness 255 and state 3. The system branch
            // below falls back to 0 for every field.
            customizeMode.setSpeed(data.getIntExtra("speed", 230));
            customizeMode.setBrightness(data.getIntExtra("brightness", 255));
            customizeMode.setState(data.getIntExtra("state", 3));
            customizeMode.setName(data.getStringExtra("name"));
            mTiming.setTimingModel(customizeMode);
        } else if (requestCode == 3 && resultCode == RESULT_OK) {//scene
            if(configModelDB.getConfigModel().getModel()==5 || configModelDB.getConfigModel().getModel()==6){
                mTiming.setType(4);
            }else {
                mTiming.setType(3);
            }
            // The scene result is stored as whatever Serializable object arrives under "model",
            // without conversion; onResume displays it only as name text.
            mTiming.setTimingModel(data.getSerializableExtra("model"));

        } else if (requestCode == 2 && resultCode == RESULT_OK) {//system
            mTiming.setType(2);
            SystemModel model = new SystemModel();
            // The system mode number arrives under the extra key "model", not "mode".
            model.setMode(data.getIntExtra("model", 0));
            model.setEffect(data.getIntExtra("effect", 0));
            model.setDir(data.getIntExtra("direction", 0));
            model.setSpeed(data.getIntExtra("speed", 0));
            model.setLightness(data.getIntExtra("brightness", 0));
            model.setState(data.getIntExtra("state", 0));
            mTiming.setTimingModel(model);
        }
    }

    /**
     * Builds the 24 zero-padded hour labels "00" to "23"; createMinutes does the same for "00" to
     * "59".
     */
    private ArrayList<String> createHours() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                list.add("0" + i);
            } else {
                list.add("" + i);
            }
        }
        return list;
    }

    private ArrayList<String> createMinutes() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                list.add("0" + i);
            } else {
                list.add("" + i);
            }
        }
        return list;

    }

    /**
     * Returns 1 when DATE1 is later than DATE2, -1 when it is earlier, and 0 when they are equal.
     * A parse failure also returns 0, so it looks the same as equal times.
     */
    private int compareDate(String DATE1, String DATE2) {
        Logger.w("EditTimingActivity/compareDate-->" + DATE1);
        Logger.w("EditTimingActivity/compareDate-->" + DATE2);
        // "hh" is the 12-hour field, so the hour in the strings is read on a 1 to 12 clock.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        try {
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            if (dt1.getTime() > dt2.getTime()) {
                Logger.w("EditTimingActivity/compareDate-->dt1在dt2前");
                return 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                Logger.w("EditTimingActivity/compareDate-->dt1在dt2后");
                return -1;
            } else {
                Logger.w("EditTimingActivity/compareDate-->0");
                return 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.w("EditTimingActivity/compareDate-->" + exception.getMessage());
        }
        return 0;
    }

    /**
     * Returns the absolute number of whole days between two "yyyy-MM-dd" dates, or 0 if either
     * fails to parse.
     */
    private int dateCompare(String date1, String date2) {
        int count = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d1 = sdf.parse(date1);
            Date d2 = sdf.parse(date2);
            // Integer division truncates partial days. For example, 2020-02-28 and 2020-03-01 are
            // 172,800,000 ms apart, which divided by 86,400,000 gives 2.
            count = (int) Math.abs((d1.getTime() - d2.getTime()) / (24 * 3600 * 1000));
            Logger.w("EditTimingActivity/dateCompare-->" + count);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns 0 only when date2 is strictly later than date1. Equal times, an earlier date2 and a
     * parse failure all give -1.
     */
    private int timeCompare(String date1, String date2) {
        int back = -1;

        java.text.SimpleDateFormat CurrentTime = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            Date beginTime = CurrentTime.parse(date1);
            Date endTime = CurrentTime.parse(date2);
            long result = endTime.getTime() - beginTime.getTime();
            if (result > 0) {
                Logger.w("EditTimingActivity/timeCompare-->2585");
                back = 0;
            } else {
                Logger.w("EditTimingActivity/timeCompare-->1215");
            }

        } catch (ParseException e) {
            Logger.w("EditTimingActivity/timeCompare-->" + e.getMessage());
            e.printStackTrace();
        }
        return back;
    }

    /**
     * Confirm writes the typed name to both the label and mTiming; Cancel changes nothing.
     */
    private void inputName() {
        final EditText editText = new EditText(this);
        editText.setText(mTiming.getTimingName());
        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(EditTimingActivity.this);
        inputDialog.setTitle("Input Timing Name").setView(editText);
        inputDialog.setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nameTextView.setText(editText.getText().toString());
                        mTiming.setTimingName(editText.getText().toString());
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        inputDialog.show();
    }

    /**
     * Switching off every-year resets the mask to 0x7f, every day, rather than restoring the
     * previous selection; the day boxes and the repeat text show it.
     */
    private void showEveryYearOrRepeat(boolean isEveryYear) {
        if (isEveryYear) {
            mTiming.setWeek(0x80);
            weekLayout.setVisibility(View.GONE);
            setTimeText();
        } else {
            mTiming.setWeek(0x7f);
            weekLayout.setVisibility(View.VISIBLE);
            setTimeText();
            reloadWeek();
        }
    }

    /**
     * With the yearly flag 0x80 both rows show "MM-dd HH:mm"; otherwise they show only "HH:mm".
     * Values below 10 get a leading zero, so month 3, day 5, 7:30 shows "03-05 07:30".
     */
    private void setTimeText() {
        if (mTiming.getWeek() == 0x80) {
            onTimerTextView.setText((mTiming.getOnMonth() > 9 ? mTiming.getOnMonth() : "0" + mTiming.getOnMonth()) + "-" +
                    (mTiming.getOnDay() > 9 ? mTiming.getOnDay() : ("0" + mTiming.getOnDay())) + " " +
                    (mTiming.getOnHour() > 9 ? mTiming.getOnHour() : ("0" + mTiming.getOnHour())) + ":" +
                    (mTiming.getOnMinute() > 9 ? mTiming.getOnMinute() : ("0" + mTiming.getOnMinute())));
            offTimerTextView.setText((mTiming.getOffMonth() > 9 ? mTiming.getOffMonth() : "0" + mTiming.getOffMonth()) + "-" +
                    (mTiming.getOffDay() > 9 ? mTiming.getOffDay() : ("0" + mTiming.getOffDay())) + " " +
                    (mTiming.getOffHour() > 9 ? mTiming.getOffHour() : ("0" + mTiming.getOffHour())) + ":" +
                    (mTiming.getOffMinute() > 9 ? mTiming.getOffMinute() : ("0" + mTiming.getOffMinute())));
        } else {
            onTimerTextView.setText((mTiming.getOnHour() > 9 ? mTiming.getOnHour() : ("0" + mTiming.getOnHour())) + ":" +
                    (mTiming.getOnMinute() > 9 ? mTiming.getOnMinute() : ("0" + mTiming.getOnMinute())));
            offTimerTextView.setText((mTiming.getOffHour() > 9 ? mTiming.getOffHour() : ("0" + mTiming.getOffHour())) + ":" +
                    (mTiming.getOffMinute() > 9 ? mTiming.getOffMinute() : ("0" + mTiming.getOffMinute())));
        }
    }

    /**
     * Writes the repeat label and checks the boxes for the current mask. Each setChecked that
     * changes a box runs mOnCheckedChangeListener, which rewrites the mask from weekBool and
     * replaces the label set here.
     */
    private void reloadWeek() {
        if (mTiming.getWeek() == 0x00) {
            weekText.setText(mTiming == null ? getString(R.string.repeat) : getString(R.string.repeat_single));
        } else if (mTiming.getWeek() == 0x1F) {
            weekText.setText(getString(R.string.repeat_working_day));
            monDay.setChecked(true);
            tuesDay.setChecked(true);
            wednesDay.setChecked(true);
            thursDay.setChecked(true);
            friDay.setChecked(true);
        } else if (mTiming.getWeek() == 0x7F) {
            weekText.setText(getString(R.string.repeat_everyday));
            monDay.setChecked(true);
            tuesDay.setChecked(true);
            wednesDay.setChecked(true);
            thursDay.setChecked(true);
            friDay.setChecked(true);
            saturDay.setChecked(true);
            sunDay.setChecked(true);

        } else {
            // Bit 0 is Monday through bit 6 Sunday. For example, mask 0x21 (bits 0 and 5) checks
            // Monday and Saturday and shows "Mon Sat ".
            int tempWeek = mTiming.getWeek();
            String days = "";
            if (((tempWeek >> 0) & 0x01) == 1) {
                days += "Mon" + " ";
                monDay.setChecked(true);
            }
            if (((tempWeek >> 1) & 0x01) == 1) {
                days += "Tue" + " ";
                tuesDay.setChecked(true);
            }
            if (((tempWeek >> 2) & 0x01) == 1) {
                days += "Wed" + " ";
                wednesDay.setChecked(true);
            }
            if (((tempWeek >> 3) & 0x01) == 1) {
                days += "Thu" + " ";
                thursDay.setChecked(true);
            }
            if (((tempWeek >> 4) & 0x01) == 1) {
                days += "Fri" + " ";
                friDay.setChecked(true);
            }
            if (((tempWeek >> 5) & 0x01) == 1) {
                days += "Sat" + " ";
                saturDay.setChecked(true);
            }
            if (((tempWeek >> 6) & 0x01) == 1) {
                days += "Sun";
                sunDay.setChecked(true);
            }
            weekText.setText(days);
        }
    }

    /**
     * Two pickers share one handler body. The repeat picker shows the time mode and the every-year
     * picker hides the year; both accept 2010-01-01 00:00 to 2099-12-31 23:59.
     */
    private void initDatePickers() {

        repeatDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                Date date = null;
                try {
                    // The picker returns "yyyy-MM-dd HH:mm". Date.getMonth is zero-based, hence
                    // the +1. For example, "2024-03-05 07:30" stores month 3, day 5, hour 7,
                    // minute 30; the year is not written back.
                    date = stringToDate(time, "yyyy-MM-dd HH:mm");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (selectOnTime) {
                    mTiming.setOnMonth(date.getMonth() + 1);
                    mTiming.setOnDay(date.getDate());
                    mTiming.setOnHour(date.getHours());
                    mTiming.setOnMinute(date.getMinutes());
                } else {
                    mTiming.setOffMonth(date.getMonth() + 1);
                    mTiming.setOffDay(date.getDate());
                    mTiming.setOffHour(date.getHours());
                    mTiming.setOffMinute(date.getMinutes());
                }
                // Refreshes both time rows so the new value appears right away.
                setTimeText();
                Log.d("followspot", "select time ->" + time);
            }
        }, "2010-01-01 00:00", "2099-12-31 23:59");
        repeatDatePicker.showTimeMode(true);
        repeatDatePicker.setIsLoop(true);

        everyYearDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                Date date = null;
                try {
                    date = stringToDate(time, "yyyy-MM-dd HH:mm");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (selectOnTime) {
                    mTiming.setOnMonth(date.getMonth() + 1);
                    mTiming.setOnDay(date.getDate());
                    mTiming.setOnHour(date.getHours());
                    mTiming.setOnMinute(date.getMinutes());
                } else {
                    mTiming.setOffMonth(date.getMonth() + 1);
                    mTiming.setOffDay(date.getDate());
                    mTiming.setOffHour(date.getHours());
                    mTiming.setOffMinute(date.getMinutes());
                }
                setTimeText();
                Log.d("followspot", "select time ->" + time);
            }
        }, "2010-01-01 00:00", "2099-12-31 23:59");
        everyYearDatePicker.showYear(false);
        everyYearDatePicker.setIsLoop(true);
    }

    /**
     * Opens the every-year picker when the mask is 0x80 and the repeat picker otherwise. The
     * picker starts at the stored on or off time, formatted as zero-padded "yyyy-MM-dd HH:mm".
     */
    private void selectTimeWithOn(boolean on) {
        if (on) {
            if (mTiming.getWeek() == 0x80) {
                everyYearDatePicker.show(mTiming.getOnYear() + "-" +
                        (mTiming.getOnMonth() < 10 ? ("0" + mTiming.getOnMonth()) : mTiming.getOnMonth()) + "-" +
                        (mTiming.getOnDay() < 10 ? ("0" + mTiming.getOnDay()) : mTiming.getOnDay()) + " " +
                        (mTiming.getOnHour() < 10 ? ("0" + mTiming.getOnHour()) : mTiming.getOnHour()) + ":" +
                        (mTiming.getOnMinute() < 10 ? ("0" + mTiming.getOnMinute()) : mTiming.getOnMinute()));
            } else {
                repeatDatePicker.show(mTiming.getOnYear() + "-" +
                        (mTiming.getOnMonth() < 10 ? ("0" + mTiming.getOnMonth()) : mTiming.getOnMonth()) + "-" +
                        (mTiming.getOnDay() < 10 ? ("0" + mTiming.getOnDay()) : mTiming.getOnDay()) + " " +
                        (mTiming.getOnHour() < 10 ? ("0" + mTiming.getOnHour()) : mTiming.getOnHour()) + ":" +
                        (mTiming.getOnMinute() < 10 ? ("0" + mTiming.getOnMinute()) : mTiming.getOnMinute()));
            }
        } else {
            if (mTiming.getWeek() == 0x80) {
                everyYearDatePicker.show(mTiming.getOffYear() + "-" +
                        (mTiming.getOffMonth() < 10 ? ("0" + mTiming.getOffMonth()) : mTiming.getOffMonth()) + "-" +
                        (mTiming.getOffDay() < 10 ? ("0" + mTiming.getOffDay()) : mTiming.getOffDay()) + " " +
                        (mTiming.getOffHour() < 10 ? ("0" + mTiming.getOffHour()) : mTiming.getOffHour()) + ":" +
                        (mTiming.getOffMinute() < 10 ? ("0" + mTiming.getOffMinute()) : mTiming.getOffMinute()));
            } else {
                repeatDatePicker.show(mTiming.getOffYear() + "-" +
                        (mTiming.getOffMonth() < 10 ? ("0" + mTiming.getOffMonth()) : mTiming.getOffMonth()) + "-" +
                        (mTiming.getOffDay() < 10 ? ("0" + mTiming.getOffDay()) : mTiming.getOffDay()) + " " +
                        (mTiming.getOffHour() < 10 ? ("0" + mTiming.getOffHour()) : mTiming.getOffHour()) + ":" +
                        (mTiming.getOffMinute() < 10 ? ("0" + mTiming.getOffMinute()) : mTiming.getOffMinute()));
            }
        }
    }

    /**
     * Parses strTime with a new SimpleDateFormat built from formatType on each call, and passes
     * any ParseException on to the caller.
     */
    public static Date stringToDate(String strTime, String formatType)
            throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        return formatter.parse(strTime);
    }

}
