/*
 * Lets the user edit one timing entry for the current WiFi device and returns it to the caller as
 * the activity result. onCreate works on a deep copy of the Timing passed in the "timing" extra,
 * binds the views and wires the listeners. The name dialog, weekday checkboxes, yearly switch, the
 * two date pickers and the mode pickers each write straight into mTiming. After a picker activity
 * returns, onActivityResult replaces mTiming's type and model, and onResume then redraws the mode
 * preview from that type. Save hands back mTiming and editType only while the device socket
 * reports a connection.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.content.Context;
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
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiEffectAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.bean.SystemModel;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.CustomDatePicker;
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

/**
 * mTiming is the single piece of working state. Every handler writes to it, and setTimeText,
 * reloadWeek and onResume read it back into the views.
 */
public class WifiEditTimingActivity extends BaseActivity {



    private LinearLayout nameLayout;
    private TextView nameTextView;

    private LinearLayout modeLayout;
    private TextView modeNameTextView;
    private ImageView modeImageView;
    private ImageView effImageView;
    private ImageView dirImageView;
    private RecyclerView effRecyclerView;

    private LinearLayout onTimerLayout;
    private TextView onTimerTextView;
    private LinearLayout offTimerLayout;
    private TextView offTimerTextView;

    private RelativeLayout weekLayout;
    private TextView weekText;

    private CheckBox monDay;
    private CheckBox tuesDay;
    private CheckBox wednesDay;
    private CheckBox thursDay;
    private CheckBox friDay;
    private CheckBox saturDay;
    private CheckBox sunDay;
    private SwitchCompat everyYearSwitch;

    private ImageView backImageView;
    private ImageView saveImageView;

    /**
     * Filled in onCreate in the same index order as weekBool: index 0 goes with the sunday
     * checkbox and 1 to 6 with monday through saturday. The checkbox listener can therefore append
     * WEEKS[i] for each true weekBool[i].
     */
    private String[] WEEKS;
    /**
     * Held so that the dialog's item handler can dismiss it. It is reassigned every time
     * modeAlertDialog runs.
     */
    private AlertDialog mAlertDialog;
    /**
     * Set by the on-time and off-time rows just before a picker opens. Both picker handlers read
     * it to decide whether the chosen time goes into the on fields or the off fields.
     */
    private boolean selectOnTime;

    /**
     * Working copy under edit, sent back whole in the result intent when the user saves.
     */
    private Timing mTiming;
    /**
     * Read from the launching intent with a default of 0 and echoed back unchanged on save.
     */
    private int editType;
    /**
     * Rebuilt on every onResume for custom-mode timings from the '&'-separated effect string.
     */
    private List<String> effectList;
    /**
     * Created once, lazily, after the effect strip has been laid out. Later resumes only push a
     * fresh list into it.
     */
    private WifiEffectAdapter mAdapter;
    /**
     * Socket of the device current when the screen opened. The save check and the effect adapter
     * both use it.
     */
    private DeviceSocket deviceSocket;
    private Context mContext;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_edit_timing);
        mContext=this;
        WEEKS = new String[]{
                getString(R.string.周日),
                getString(R.string.周一),
                getString(R.string.周二),
                getString(R.string.周三),
                getString(R.string.周四),
                getString(R.string.周五),
                getString(R.string.周六)};
        Intent intent=getIntent();
        // Callers must pass a "timing" extra. Without it mTiming stays null, and the setText call
        // below reads it without a check.
        if(intent.hasExtra("timing"))
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try{
                oos = new ObjectOutputStream(bos);
            }catch (IOException e)
            {
                e.printStackTrace();
            }

// 通过序列化再反序列化得到对象的深拷贝
            try{
                oos.writeObject(intent.getSerializableExtra("timing"));
            }catch (IOException e)
            {
                e.printStackTrace();
            }


            // The bytes written above are read back from this same buffer, so writeObject has to
            // run first.
            ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = null;
            try{
                ois = new ObjectInputStream(bais);
            }catch (IOException e)
            {
                e.printStackTrace();
            }
            try{
                // The cast assumes the extra deserializes to a Timing. Any other type throws
                // ClassCastException, which these catch blocks do not handle.
                mTiming = (Timing)ois.readObject();
            }catch (IOException e)
            {
                e.printStackTrace();
            }catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        deviceSocket= mApplication.getCurrentDevice();
        // Not used for any decision here; it is only carried through to the result intent.
        editType=intent.getIntExtra("editType",0);

        nameTextView = findViewById(R.id.timing_name_textView);
        // First read of mTiming, so it depends on the copy above having produced an object.
        nameTextView.setText(mTiming.getTimingName());

        modeNameTextView = findViewById(R.id.timing_mode_nameTextView);
        modeImageView = findViewById(R.id.mode_imageview);
        effImageView = findViewById(R.id.effect_imageview);
        dirImageView = findViewById(R.id.direction_imageview);
        effRecyclerView = findViewById(R.id.effect_recyclerView);
        // Effects are shown as a single horizontal strip.
        effRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Every effect item opens the same mode dialog whatever its position; the position only
        // goes to the log.
        effRecyclerView.addOnItemTouchListener(new RecyclerViewItemClickListener(this, new RecyclerViewItemClickListener.OnItemClickListener() {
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
        // Called before the checkbox listeners are attached. Checking boxes here from the stored
        // week value therefore does not fire mOnCheckedChangeListener, which would otherwise
        // recompute and overwrite the week.
        reloadWeek();
        // From here on, every change to a box rebuilds mTiming's week from all seven flags.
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
            public void onClick(View v) {
                // Opens an edit dialog prefilled with the current name.
                inputName();
            }
        });
        modeLayout = findViewById(R.id.mode_container_lin);
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog as tapping an effect item.
                modeAlertDialog();
            }
        });

        everyYearSwitch = findViewById(R.id.every_year_switch);
        // Attached before the setChecked call at the end of onCreate. That call goes through
        // showEveryYearOrRepeat whenever it actually changes the switch state.
        everyYearSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showEveryYearOrRepeat(isChecked);
            }
        });

        backImageView = findViewById(R.id.back_imageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without setResult, so the caller receives RESULT_CANCELED and the edited
                // copy is thrown away.
                finish();
            }
        });
        saveImageView = findViewById(R.id.save_imageView);
        saveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // While the socket is not connected, a toast is shown and the screen stays open so
              // the user can try again.
              if(!deviceSocket.getSocketClient().isConnected())
              {
                  ToastUtil.showShortToast(mContext,getString(R.string.未连接));
              }else {

                  Intent intent = new Intent();
                  intent.putExtra("timing", mTiming);
                  // editType goes back as it came in, so the caller can match the result to the
                  // kind of edit it started.
                  intent.putExtra("editType", editType);
                  setResult(RESULT_OK, intent);
                  finish();
              }
            }
        });
        onTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the picker opens, because the shared picker handlers branch
                // on it when a time is chosen.
                selectOnTime = true;
                selectTimeWithOn(true);

            }
        });
        offTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOnTime = false;
                selectTimeWithOn(false);
            }
        });

        // The pickers must exist before either time row can open one. setTimeText then shows the
        // stored times in the layout that matches the week value.
        initDatePickers();
        setTimeText();
        // week 为 128 表示每年
        everyYearSwitch.setChecked(mTiming.getWeek() == 128);
        // Yearly timings have no weekday choice, so the week row is hidden for them.
        if (mTiming.getWeek() == 128)
            weekLayout.setVisibility(View.GONE);
        else
            weekLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Offers four items. The first three each start a picker activity with extra type 1 under its
     * own request code: item 0 uses code 3, item 1 uses code 2 and item 2 uses code 1.
     * onActivityResult uses that code to decide which model to build. The fourth item matches no
     * case, so choosing it only closes the dialog.
     */
    private void modeAlertDialog() {
        final String[] ITEMS = {
                getString(R.string.自定义),
                getString(R.string.预设模式),
                getString(R.string.定制),
                getString(R.string.取消)};

        AlertDialog.Builder builder = new AlertDialog.Builder(WifiEditTimingActivity.this);
        ListAdapter catalogsAdapter = new ArrayAdapter<String>(WifiEditTimingActivity.this, R.layout.mode_dialog_lin, ITEMS);

        builder.setAdapter(catalogsAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 依据不同的动作进行不同的处理
                mAlertDialog.dismiss();
                switch (which) {
                    case 0:
                        Intent intent1 = new Intent(WifiEditTimingActivity.this, WifiSelectSectionActivity.class);
                        intent1.putExtra("type", 1);
                        startActivityForResult(intent1, 3);
                        break;
                    case 1:
                        Intent intent = new Intent(WifiEditTimingActivity.this, WifiSelectModeActivity.class);
                        intent.putExtra("type", 1);
                        startActivityForResult(intent, 2);
                        break;
                    case 2:
                        Intent intent2 = new Intent(WifiEditTimingActivity.this, WifiCustomizeModeActivity.class);
                        intent2.putExtra("type", 1);
                        startActivityForResult(intent2, 1);

                        break;
                }

            }
        });

        // show() returns the dialog, which is stored so the item handler can dismiss it. A tap can
        // only arrive after this assignment.
        mAlertDialog = builder.show();
    }

    /**
     * Runs on every resume, including the return from a picker after onActivityResult has updated
     * mTiming, so the preview always follows the current type. Type 0 hides the whole preview.
     * Types 1 and 5 show the custom-mode icons plus the effect strip. Type 2 shows the mode,
     * effect and direction icons. Types 3 and 4 show only the name text view. Any other type
     * leaves visibility as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mTiming.getType() == 0) {
            modeImageView.setVisibility(View.GONE);
            effImageView.setVisibility(View.GONE);
            dirImageView.setVisibility(View.GONE);
            effRecyclerView.setVisibility(View.GONE);
            modeNameTextView.setVisibility(View.GONE);
        } else if (mTiming.getType() == 1 || mTiming.getType() == 5) {
            effImageView.setVisibility(View.GONE);
            modeImageView.setVisibility(View.VISIBLE);
            dirImageView.setVisibility(View.VISIBLE);
            effRecyclerView.setVisibility(View.VISIBLE);
            modeNameTextView.setVisibility(View.GONE);
            // onActivityResult writes types 1 and 5 together with a CustomizeMode model, so this
            // cast holds for models set there.
            CustomizeMode customizeMode = (CustomizeMode) mTiming.getTimingModel();
            // getMode and getDirection index the modes and directions tables directly. They must
            // lie in 0..10 and 0..4, or the lookup throws ArrayIndexOutOfBoundsException.
            modeImageView.setImageResource(modes[customizeMode.getMode()]);
            dirImageView.setImageResource(directions[customizeMode.getDirection()]);
            Logger.w("EditTimingActivity/回来-->");
            effectList = new ArrayList<String>();
            // A null effect is given a default string that ends in '&', so the split below yields
            // one entry.
            if (customizeMode.getEffect() == null)
                customizeMode.setEffectString("0,0,0,0&");
            // Only strings containing '&' are split. A non-empty string without '&' leaves the
            // list empty. For example, "1,2,3,4&5,6,7,8&" gives two entries, because split drops
            // the trailing empty piece.
            if (customizeMode.getEffect().indexOf("&") != -1) {
                String[] strings = customizeMode.getEffect().split("&");
                for (String effect : strings) {
                    effectList.add(effect);
                }
            }
            // The adapter needs the RecyclerView's measured width and height, which exist only
            // after layout. It is therefore built inside a global layout listener that runs once.
            effRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Logger.w("EditTimingActivity/刷新-->");
                    if (mAdapter == null) {
                        mAdapter = new WifiEffectAdapter(WifiEditTimingActivity.this, effectList, effRecyclerView.getWidth(), effRecyclerView.getHeight(), deviceSocket);
                        effRecyclerView.setAdapter(mAdapter);
                    }
                    // Removing the listener stops later layout passes from running this block
                    // again.
                    effRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                }
            });
            // On a later resume the adapter already exists. It is given the freshly built list
            // instead of being recreated.
            if (mAdapter != null) {
                mAdapter.setList(effectList,-1, deviceSocket);

            }

        } else if (mTiming.getType() == 2) {
            modeImageView.setVisibility(View.VISIBLE);
            effImageView.setVisibility(View.VISIBLE);
            dirImageView.setVisibility(View.VISIBLE);
            effRecyclerView.setVisibility(View.GONE);
            modeNameTextView.setVisibility(View.GONE);
            // onActivityResult writes type 2 together with a SystemModel. Mode, effect and dir
            // index the modes table (11 entries), effects (20) and directions (5).
            SystemModel model = (SystemModel) mTiming.getTimingModel();
            modeImageView.setImageResource(modes[model.getMode()]);
            effImageView.setImageResource(effects[model.getEffect()]);
            dirImageView.setImageResource(directions[model.getDir()]);
        } else if ((mTiming.getType() == 3)
                || mTiming.getType() == 4) {
            // For types 3 and 4 the model is whatever object the section picker returned. It is
            // never cast here; only the name text view is shown.
            modeImageView.setVisibility(View.GONE);
            effImageView.setVisibility(View.GONE);
            dirImageView.setVisibility(View.GONE);
            effRecyclerView.setVisibility(View.GONE);
            modeNameTextView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Each request code from modeAlertDialog rebuilds the model only when the picker answered
     * RESULT_OK. A cancelled picker leaves mTiming untouched. onResume runs after this and redraws
     * the preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Device modes 5 and 6 store type 5 and every other device mode stores type 1, with
            // the same CustomizeMode payload. onResume treats the two types alike.
            if(deviceSocket.getDevice_mode()==5||deviceSocket.getDevice_mode()==6)
                mTiming.setType(5);
            else
                mTiming.setType(1);
            CustomizeMode customizeMode = new CustomizeMode();
            // Missing extras fall back to 0 for colours, mode and direction, 230 for speed, 255
            // for brightness and 3 for state. Effect and name become null when absent.
            customizeMode.setRed(data.getIntExtra("red", 0));
            customizeMode.setGreen(data.getIntExtra("green", 0));
            customizeMode.setBlue(data.getIntExtra("blue", 0));
            customizeMode.setWhite(data.getIntExtra("white", 0));
            customizeMode.setEffect(data.getStringExtra("effect"));
            customizeMode.setMode(data.getIntExtra("mode", 0));
            customizeMode.setDirection(data.getIntExtra("direction", 0));
            customizeMode.setSpeed(data.getIntExtra("speed", 230));
            customizeMode.setBrightness(data.getIntExtra("brightness", 255));
            customizeMode.setState(data.getIntExtra("state", 3));
            customizeMode.setName(data.getStringExtra("name"));
            mTiming.setTimingModel(customizeMode);
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Preset results are stored as a SystemModel under type 2. The mode comes from the
            // "model" extra, and every missing value defaults to 0.
            mTiming.setType(2);
            SystemModel model = new SystemModel();
            model.setMode(data.getIntExtra("model", 0));
            model.setEffect(data.getIntExtra("effect", 0));
            model.setDir(data.getIntExtra("direction", 0));
            model.setSpeed(data.getIntExtra("speed", 0));
            model.setLightness(data.getIntExtra("brightness", 0));
            model.setState(data.getIntExtra("state", 0));
            mTiming.setTimingModel(model);
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            // Device modes 5 and 6 store type 4, all others type 3. The returned Serializable is
            // stored as is.
            if(deviceSocket.getDevice_mode()==5||deviceSocket.getDevice_mode()==6)
                mTiming.setType(4);
            else
                mTiming.setType(3);
            mTiming.setTimingModel(data.getSerializableExtra("model"));
        }
    }

    /**
     * Produces the 24 labels "00" to "23". Values below 10 get one leading zero, so 7 becomes "07"
     * and 15 stays "15".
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

    /**
     * Same padding rule as createHours, covering "00" to "59".
     */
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
     * 比较两个日期的大小
     *
     * @param DATE1 第一个日期
     * @param DATE2 第二个日期
     * @return 1 代表前面日期大 -1 代表后面日期大 0 两个日期一样大
     */
    private int compareDate(String DATE1, String DATE2) {
        // Both strings must match "yyyy-MM-dd hh:mm". Note that hh is the 12-hour field, unlike
        // the HH used elsewhere in this class.
        Logger.w("EditTimingActivity/compareDate-->" + DATE1);
        Logger.w("EditTimingActivity/compareDate-->" + DATE2);
        // flag stays 0 when either string fails to parse, so a bad input reads the same as equal
        // times.
        int flag = 0;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        try {
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            // Compares epoch milliseconds: a later first value gives 1, a later second value gives
            // -1.
            if (dt1.getTime() > dt2.getTime()) {
                Logger.w("EditTimingActivity/compareDate-->" + "dt1在dt2前");
                flag = 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                Logger.w("EditTimingActivity/compareDate-->" + "dt1在dt2后");
                flag = -1;
            } else {
                Logger.w("EditTimingActivity/compareDate-->" + 0);
                flag = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("EditTimingActivity/compareDate-->" + e.getMessage());
        }
        return flag;
    }

    /**
     * 计算两个日期相差的天数
     *
     * @param date1 第一个日期
     * @param date2 第二个日期
     * @return 相差天数的绝对值，解析失败返回 0
     */
    private int dateCompare(String date1, String date2) {
        // Stays 0 on a ParseException, so a bad input reads the same as a same-day pair.
        int sub = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d1 = sdf.parse(date1);
            Date d2 = sdf.parse(date2);
            // The millisecond gap is divided by 86,400,000 (24 * 3600 * 1000, which fits in an
            // int), truncated, then made positive. Two midnights three days apart differ by
            // 259,200,000 ms, which gives 3. An 36-hour gap gives 1.
            sub = (int) Math.abs((d1.getTime() - d2.getTime()) / (24 * 3600 * 1000));
            Logger.w("EditTimingActivity/dateCompare-->" + sub);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sub;
    }

    /**
     * 两个时间比较 第二个时间大则输出0 否则输出-1
     *
     * @param date1
     * @param date2
     * @return
     */

    private int timeCompare(String date1, String date2) {
        // Starts at -1, so a parse failure and equal times both return -1. Only a strictly later
        // second time returns 0.
        int flag = -1;
        // Expects slashes and seconds, a different pattern from compareDate and dateCompare.
        // "08:00:00" against "09:00:00" on the same day returns 0.
        SimpleDateFormat CurrentTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            Date beginTime = CurrentTime.parse(date1);
            Date endTime = CurrentTime.parse(date2);
            if (endTime.getTime() - beginTime.getTime() > 0) {
                Logger.w("EditTimingActivity/timeCompare-->" + "2585");
                flag = 0;
            } else {
                Logger.w("EditTimingActivity/timeCompare-->" + "1215");
                flag = -1;
            }
        } catch (ParseException e) {
            Logger.w("EditTimingActivity/timeCompare-->" + e.getMessage());
            e.printStackTrace();
        }
        return flag;

    }

    /**
     * The name view and mTiming change only on the positive button. The negative button or
     * dismissing the dialog leaves both as they were.
     */
    private void inputName() {
        final EditText editText = new EditText(this);
        editText.setText(mTiming.getTimingName());
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.编辑定时名称)).setView(editText)
                .setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nameTextView.setText(editText.getText().toString());
                        mTiming.setTimingName(editText.getText().toString());
                    }
                }).setNegativeButton(getString(R.string.取消),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        inputDialog.show();
    }

    /**
     * Switching on stores 128 and hides the week row. Switching off stores 127. Both paths call
     * setTimeText, because the time format depends on whether week is 128.
     */
    private void showEveryYearOrRepeat(boolean isChecked) {
        if (isChecked) {
            mTiming.setWeek(128);
            weekLayout.setVisibility(View.GONE);
            setTimeText();

        } else {
            mTiming.setWeek(127);
            // Leaving yearly mode always sets every day (127); the checkboxes, their shadow
            // flags and the week text are brought in line with it.
            reloadWeek();
            // The checkbox listeners are attached by now. Every box that reloadWeek newly checks
            // also runs mOnCheckedChangeListener, which rebuilds week from weekBool.
            weekLayout.setVisibility(View.VISIBLE);
            setTimeText();
        }
    }

    /**
     * A yearly timing (week 128) shows month-day and time, so month 3, day 7 at 9:05 renders as
     * "03-07 09:05". Every other week value shows only "09:05". Values above 9 print as they are;
     * smaller ones get one leading zero.
     */
    private void setTimeText() {
        if (mTiming.getWeek() == 128) {
            onTimerTextView.setText(new StringBuilder()
                    .append(mTiming.getOnMonth() > 9 ? mTiming.getOnMonth() : "0" + mTiming.getOnMonth())
                    .append("-").append(mTiming.getOnDay() > 9 ? mTiming.getOnDay() : "0" + mTiming.getOnDay())
                    .append(" ")
                    .append(mTiming.getOnHour() > 9 ? mTiming.getOnHour() : "0" + mTiming.getOnHour())
                    .append(":")
                    .append(mTiming.getOnMinute() > 9 ? mTiming.getOnMinute() : "0" + mTiming.getOnMinute())
                    .toString()
            );
            offTimerTextView.setText(new StringBuilder()
                    .append(mTiming.getOffMonth() > 9 ? mTiming.getOffMonth() : "0" + mTiming.getOffMonth())
                    .append("-").append(mTiming.getOffDay() > 9 ? mTiming.getOffDay() : "0" + mTiming.getOffDay())
                    .append(" ")
                    .append(mTiming.getOffHour() > 9 ? mTiming.getOffHour() : "0" + mTiming.getOffHour())
                    .append(":")
                    .append(mTiming.getOffMinute() > 9 ? mTiming.getOffMinute() : "0" + mTiming.getOffMinute())
                    .toString()
            );
        } else {
            // Weekly and one-shot timings ignore the month and day fields in the display.
            onTimerTextView.setText(
                    new StringBuilder()
                            .append(mTiming.getOnHour() > 9 ? mTiming.getOnHour() : "0" + mTiming.getOnHour())
                            .append(":")
                            .append(mTiming.getOnMinute() > 9 ? mTiming.getOnMinute() : "0" + mTiming.getOnMinute())
                            .toString()
            );
            offTimerTextView.setText(
                    new StringBuilder()
                            .append(mTiming.getOffHour() > 9 ? mTiming.getOffHour() : "0" + mTiming.getOffHour())
                            .append(":")
                            .append(mTiming.getOffMinute() > 9 ? mTiming.getOffMinute() : "0" + mTiming.getOffMinute())
                            .toString()
            );
        }
    }

    /**
     * Only ever checks boxes and sets flags to true, never clears them. An earlier true in
     * weekBool or a checked box survives a call whose week value leaves that day out.
     */
    private void reloadWeek() {
        // 0: 一次  31: 工作日  127: 每天  其余按位表示周一到周日
        if (mTiming.getWeek() == 0) {
            weekText.setText(getString(R.string.周期) + ":" + getString(R.string.一次));
        } else if (mTiming.getWeek() == 31) {
            weekText.setText(getString(R.string.周期) + ":" + getString(R.string.工作日));
            monDay.setChecked(true);
            weekBool[1] = true;
            tuesDay.setChecked(true);
            weekBool[2] = true;
            wednesDay.setChecked(true);
            weekBool[3] = true;
            thursDay.setChecked(true);
            weekBool[4] = true;
            friDay.setChecked(true);
            weekBool[5] = true;
        } else if (mTiming.getWeek() == 127) {
            weekText.setText(getString(R.string.周期) + ":" + getString(R.string.每天));
            monDay.setChecked(true);
            weekBool[1] = true;
            tuesDay.setChecked(true);
            weekBool[2] = true;
            wednesDay.setChecked(true);
            weekBool[3] = true;
            thursDay.setChecked(true);
            weekBool[4] = true;
            friDay.setChecked(true);
            weekBool[5] = true;
            saturDay.setChecked(true);
            weekBool[6] = true;
            sunDay.setChecked(true);
            weekBool[0] = true;
        } else {
            // The custom mask uses bit 0 for Monday up to bit 6 for Sunday, while weekBool uses
            // index 0 for Sunday. For example, 21 (binary 10101) checks Monday, Wednesday and
            // Friday and sets weekBool[1], [3] and [5]. A yearly 128 also lands here from
            // onCreate; only bits 0 to 6 are tested, so it checks no box and the text keeps just
            // the label prefix.
            int tempWeek = mTiming.getWeek();
            String text = getString(R.string.周期) + ":";
            if (((tempWeek >> 0) & 1) == 1) {
                text += getString(R.string.周一) + " ";
                monDay.setChecked(true);
                weekBool[1] = true;
            }
            if (((tempWeek >> 1) & 1) == 1) {
                text += getString(R.string.周二) + " ";
                tuesDay.setChecked(true);
                weekBool[2] = true;
            }
            if (((tempWeek >> 2) & 1) == 1) {
                text += getString(R.string.周三) + " ";
                wednesDay.setChecked(true);
                weekBool[3] = true;
            }
            if (((tempWeek >> 3) & 1) == 1) {
                text += getString(R.string.周四) + " ";
                thursDay.setChecked(true);
                weekBool[4] = true;
            }
            if (((tempWeek >> 4) & 1) == 1) {
                text += getString(R.string.周五) + " ";
                friDay.setChecked(true);
                weekBool[5] = true;
            }
            if (((tempWeek >> 5) & 1) == 1) {
                text += getString(R.string.周六) + " ";
                saturDay.setChecked(true);
                weekBool[6] = true;
            }
            if (((tempWeek >> 6) & 1) == 1) {
                text += getString(R.string.周日) + " ";
                sunDay.setChecked(true);
                weekBool[0] = true;
            }
            weekText.setText(text);
        }
    }

    /**
     * Mirror of the seven checkboxes in WEEKS order: index 0 is Sunday and 1 to 6 are Monday
     * through Saturday. The listener sums this array into the week value.
     */
    private boolean[] weekBool = {false, false, false, false, false, false, false};
    /**
     * Each toggle first updates the one flag, then rebuilds week from zero by adding
     * WifiGlobalVariable.WEEK_NUM[i] for every true weekBool[i]. The stored value therefore
     * reflects all seven flags, not just the box that changed.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.monday_checkbox:
                    weekBool[1] = isChecked;
                    break;
                case R.id.tuesday_checkbox:
                    weekBool[2] = isChecked;
                    break;
                case R.id.wednesday_checkbox:
                    weekBool[3] = isChecked;
                    break;
                case R.id.thursday_checkbox:
                    weekBool[4] = isChecked;
                    break;
                case R.id.friday_checkbox:
                    weekBool[5] = isChecked;
                    break;
                case R.id.saturday_checkbox:
                    weekBool[6] = isChecked;
                    break;
                case R.id.sunday_checkbox:
                    weekBool[0] = isChecked;
                    break;

            }
            // Reset before summing; adding onto the old value would count days twice.
            mTiming.setWeek(0);
            String weekStr = getString(R.string.周期) + ":";
            for (int i = 0, len = weekBool.length; i < len; i++) {
                if (weekBool[i]) {
                    weekStr += WEEKS[i] + " ";
                    mTiming.setWeek(mTiming.getWeek() + WifiGlobalVariable.WEEK_NUM[i]);
                }
            }
            // Sums of 0, 31 and 127 get their named labels. Any other sum shows the list of days
            // built in the loop.
            if (mTiming.getWeek() == 0)
                weekText.setText(getString(R.string.周期) + ":" + getString(R.string.一次));
            else if (mTiming.getWeek() == 31)
                weekText.setText(getString(R.string.周期) + ":" + getString(R.string.工作日));
            else if (mTiming.getWeek() == 127)
                weekText.setText(getString(R.string.周期) + ":" + getString(R.string.每天));
            else
                weekText.setText(weekStr);
            Logger.w("EditTimingActivity/onCheckedChanged-->" + mTiming.getWeek());
        }

    };

    /**
     * Icon table indexed directly by a model's mode value; it has 11 entries, so valid modes are 0
     * to 10.
     */
    private int[] modes = {R.mipmap.other_m0, R.mipmap.other_m1, R.mipmap.other_m9,
            R.mipmap.other_m6, R.mipmap.other_m4, R.mipmap.other_m3,
            R.mipmap.other_m5, R.mipmap.other_m7, R.mipmap.other_m11,
            R.mipmap.other_m12, R.mipmap.other_m13};
    /**
     * Five entries, so direction values must be 0 to 4.
     */
    private int[] directions = {R.mipmap.f1, R.mipmap.f2, R.mipmap.f3,
            R.mipmap.f4, R.mipmap.f5};

    /**
     * Twenty entries, so a SystemModel effect must be 0 to 19.
     */
    private int[] effects = {R.mipmap.other_d1,
            R.mipmap.other_d2, R.mipmap.other_d3,
            R.mipmap.other_d4, R.mipmap.other_d5,
            R.mipmap.other_d6, R.mipmap.other_d7,
            R.mipmap.other_d8, R.mipmap.other_d9,
            R.mipmap.other_d10, R.mipmap.other_d11,
            R.mipmap.other_d12, R.mipmap.other_d13,
            R.mipmap.other_d14, R.mipmap.other_d15,
            R.mipmap.other_d16, R.mipmap.other_d17,
            R.mipmap.other_d18, R.mipmap.other_d19,
            R.mipmap.other_d20,};

    /**
     * selectTimeWithOn picks between these two: everyYearDatePicker when week is 128 and
     * repeatDatePicker otherwise. Their handlers are identical.
     */
    private CustomDatePicker repeatDatePicker;
    private CustomDatePicker everyYearDatePicker;

    /**
     * Both pickers get the same allowed range, and both handlers parse the returned text with
     * "yyyy-MM-dd HH:mm".
     */
    private void initDatePickers() {
        repeatDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                // The handler requires the picker's text in that exact pattern; after a
                // ParseException, date is null.
                Date date = null;
                try {
                    date = stringToDate(time, "yyyy-MM-dd HH:mm");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (selectOnTime) {
                    // Date.getMonth is zero-based, hence the +1: a chosen month index of 2 is
                    // stored as 3. Day, hour and minute are copied as they are, and the year is
                    // not stored.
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
        // Configures only the weekly picker; the yearly one calls showYear(false) instead.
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
                // Same on/off routing as the weekly handler, decided by selectOnTime.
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
     * Opens the picker at the stored on or off time, built as year-MM-dd HH:mm. Month, day, hour
     * and minute below 10 get one leading zero, so month 3 becomes "03". The year is printed as
     * stored.
     */
    private void selectTimeWithOn(boolean on) {
        if (on) {
            if (mTiming.getWeek() == 128) {
                everyYearDatePicker.show(mTiming.getOnYear() + "-" +
                        ((mTiming.getOnMonth() < 10) ? ("0" + mTiming.getOnMonth()) : mTiming.getOnMonth()) +
                        "-" + ((mTiming.getOnDay() < 10) ? ("0" + mTiming.getOnDay()) : mTiming.getOnDay()) +
                        " " + ((mTiming.getOnHour() < 10) ? ("0" + mTiming.getOnHour()) : mTiming.getOnHour()) +
                        ":" + ((mTiming.getOnMinute() < 10) ? ("0" + mTiming.getOnMinute()) : mTiming.getOnMinute())
                );
            } else {
                repeatDatePicker.show(mTiming.getOnYear() + "-" +
                        ((mTiming.getOnMonth() < 10) ? ("0" + mTiming.getOnMonth()) : mTiming.getOnMonth()) +
                        "-" + ((mTiming.getOnDay() < 10) ? ("0" + mTiming.getOnDay()) : mTiming.getOnDay()) +
                        " " + ((mTiming.getOnHour() < 10) ? ("0" + mTiming.getOnHour()) : mTiming.getOnHour()) +
                        ":" + ((mTiming.getOnMinute() < 10) ? ("0" + mTiming.getOnMinute()) : mTiming.getOnMinute())
                );
            }
        } else {
            // The off branch mirrors the on branch using the off fields.
            if (mTiming.getWeek() == 128) {
                everyYearDatePicker.show(mTiming.getOffYear() + "-" +
                        ((mTiming.getOffMonth() < 10) ? ("0" + mTiming.getOffMonth()) : mTiming.getOffMonth()) +
                        "-" + ((mTiming.getOffDay() < 10) ? ("0" + mTiming.getOffDay()) : mTiming.getOffDay()) +
                        " " + ((mTiming.getOffHour() < 10) ? ("0" + mTiming.getOffHour()) : mTiming.getOffHour()) +
                        ":" + ((mTiming.getOffMinute() < 10) ? ("0" + mTiming.getOffMinute()) : mTiming.getOffMinute())
                );
            } else {
                repeatDatePicker.show(mTiming.getOffYear() + "-" +
                        ((mTiming.getOffMonth() < 10) ? ("0" + mTiming.getOffMonth()) : mTiming.getOffMonth()) +
                        "-" + ((mTiming.getOffDay() < 10) ? ("0" + mTiming.getOffDay()) : mTiming.getOffDay()) +
                        " " + ((mTiming.getOffHour() < 10) ? ("0" + mTiming.getOffHour()) : mTiming.getOffHour()) +
                        ":" + ((mTiming.getOffMinute() < 10) ? ("0" + mTiming.getOffMinute()) : mTiming.getOffMinute())
                );
            }
        }
    }

    /**
     * 将字符串 转为时间日期
     *
     * @param strTime    时间
     * @param formatType 格式
     * @return 日期
     * @throws ParseException
     */
    public static Date stringToDate(String strTime, String formatType)
            throws ParseException {
        // A new formatter is built on every call, so calls share no formatter state. Text that
        // does not match formatType throws ParseException to the caller.
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        return formatter.parse(strTime);
    }

}
