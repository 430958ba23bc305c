/*
 * Shows the stored custom light modes on a wheel and sends the selected one, with the current
 * speed, brightness and on/off state, to the light over BLE. setModeData loads modeList from
 * CustomizeModeDB in onResume, and the wheel sets selectIndex into that list. sendMessage builds a
 * frame from that entry and slices it into numbered packets. A single-thread executor sends those
 * packets 250 ms apart. When the intent extra "type" is 1, the back button can return the chosen
 * mode to the caller as the activity result instead of just closing.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.rey.material.widget.Slider;
import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.adapter.MyImageAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;
import com.lorsator.gemstoneLishts_WiFi.util.DigitalTrans;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.OnWheelClickedListener;
import com.lorsator.gemstoneLishts_WiFi.widget.OnWheelScrollListener;
import com.lorsator.gemstoneLishts_WiFi.widget.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomizeModeActivity extends BaseActivity {

	private WheelView modeWheelView;
	/**
	 * Start values sent until a slider moves; the slider handlers keep both within 0–255 and snap
	 * the ends.
	 */
	private int speed = 230;
	private int brightness = 255;
	/**
	 * Position in modeList of the wheel's current item; it is kept across list reloads, so it must
	 * stay below the list size.
	 */
	private int selectIndex = 0;
	private int state = 3; // 状态位,0x02：灯关闭 0x03：灯打开
	private List<CustomizeMode> modeList; // 自定义模式列表
	private CustomizeModeDB modeDB;
	private ConfigModelDB mConfigModelDB;
	
	/** 灯开关 */
	public SwitchCompat switchCompat;
	private boolean speedBrightness = true;
	private boolean playState = false;
	
	/**
	 * Created on the first send and reused, so packets from successive sends queue behind each
	 * other in order.
	 */
	private ExecutorService singleThreadExecutor;
	/**
	 * Read from the "type" intent extra; 0 hides the back button, 1 makes it ask before returning
	 * the selection.
	 */
	private int type = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_customize_mode);
		
		mConfigModelDB = new ConfigModelDB(this); 
		modeDB = new CustomizeModeDB(this);
		if (getIntent().hasExtra("type")) 
		{
			type = getIntent().getIntExtra("type", 0);
		}
		
		ImageView scrollBackImageView = findViewById(R.id.back_imageview);
		scrollBackImageView.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
		scrollBackImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 
				Logger.w("CustomerModeActivity/onClick-->"+type);
				// Confirming returns the selected mode's stored colours, effect, mode and
				// direction together with the live speed, brightness and state, not values saved
				// in the database.
				if ( type == 1)
				{
					new AlertDialog.Builder(CustomizeModeActivity.this).setMessage(getString(R.string.change_timing_mode))
					.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								CustomizeMode currentMode = modeList.get(selectIndex);
								Intent intent = new Intent();
								Logger.w("CustomerModeActivity/onClick-->"+currentMode.toString());
								intent.putExtra("red", currentMode.getRed());
								intent.putExtra("green", currentMode.getGreen());
								intent.putExtra("blue", currentMode.getBlue());
								intent.putExtra("white", currentMode.getWhite());
								intent.putExtra("effect", currentMode.getEffect());
								intent.putExtra("mode", currentMode.getMode());
								intent.putExtra("direction",currentMode.getDirection());
								intent.putExtra("speed", speed);
								intent.putExtra("brightness", brightness);
								intent.putExtra("state", state);
								intent.putExtra("name", currentMode.getName());
								CustomizeModeActivity.this.setResult(
										RESULT_OK, intent);
								CustomizeModeActivity.this.finish();
							}
						}).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
							// Cancel finishes without setResult, so the caller receives
							// RESULT_CANCELED.
							public void onClick(DialogInterface dialogInterface,
									int i) {
								CustomizeModeActivity.this.finish();
							}
						  }).show();
				}else{
					CustomizeModeActivity.this.finish();
				}
			}
		});
		ImageView editImageView = findViewById(R.id.edit_imageview);
		editImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CustomizeModeActivity.this,ModeEditActivity.class);
				intent.putExtra("mode",modeList.get(selectIndex));
				// Request code 2 is what onActivityResult checks to reload the list and resend.
				startActivityForResult(intent, 2);
			}
		});
		modeWheelView = findViewById(R.id.modeWheelView);
		modeWheelView.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				Logger.w("CustomerModeActivity/onScrollingFinished-->"+wheel.getCurrentItem());
				// Landing on a new item marks the light as on, but nothing is sent while the
				// switch is off.
				state = 0x03;
				selectIndex = wheel.getCurrentItem();
				if (switchCompat.isChecked()) 
				{
					sendMessage();
				}
			}
		});
		modeWheelView.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, final int itemIndex) 
			{
				Logger.w("CustomerModeActivity/onItemClicked-->"+itemIndex);
				new AlertDialog.Builder(CustomizeModeActivity.this).setMessage(getString(R.string.restore_save_data))
				.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) 
						{
							// Resets the clicked entry, not necessarily the selected one, to blank
							// values, saves it, then rebuilds the wheel.
							CustomizeMode mode = modeList.get(itemIndex);
							if ( mode != null )
							{
								Logger.w("CustomerModeActivity/onItemClicked-->"+mode.toString());
								mode.setRed(0);
								mode.setGreen(0);
								mode.setBlue(0);
								mode.setWhite(0);
								mode.setMode(0);
								mode.setDirection(0);
								mode.setName("Undefined");
								mode.setEffect("Undefined");
								modeDB.update(mode);
								setModeData();
							}
						}
				}).setNegativeButton(getString(R.string.cancel), null).show();
			}
		});
		/**开关*/
		switchCompat= findViewById(R.id.customize_switchCompat);
		switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				mApplication.setLight(isChecked);
				// 0x03 means on and 0x02 means off; every toggle sends immediately, including the
				// state change caused by setChecked in onResume.
				state=isChecked?0x03:0x02;
				sendMessage();
			}
		});
		Slider brightnessSlider = findViewById(R.id.brightness_slider);
    	brightnessSlider.setValue(brightness, false);
    	brightnessSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() 
		{
			@Override
			public void onPositionChanged(Slider view, boolean fromUser,
					float oldPos, float newPos, int oldValue, int newValue) 
			{
				brightness = newValue;
				// Snaps the ends: a slider value of 4 becomes 0 and 252 becomes 255, so small
				// slider travel still reaches full off or full on.
				if (brightness <= 5) 
				{
					brightness = 0;
				}
				if (brightness >= 250) 
				{
					brightness = 255;
				}
				// Throttles sends to at most one per 200 ms. lastSendTime is shared with the speed
				// slider, so moving either slider holds back the other.
				if (System.currentTimeMillis() - lastSendTime > 200) 
				{
					sendMessage();
					lastSendTime = System.currentTimeMillis();
				}
			}
		});
    	Slider speedSlider = findViewById(R.id.speed_Slider);
    	speedSlider.setValue(speed, false);
    	speedSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() 
		{
			@Override
			public void onPositionChanged(Slider view, boolean fromUser,
					float oldPos, float newPos, int oldValue, int newValue) 
			{
				// Same snapping as brightness, for example 3 becomes 0 and 251 becomes 255.
				speed = newValue;
				if (speed <= 5) 
				{
					speed = 0;
				}
				if (speed >= 250) 
				{
					speed = 255;
				}
				if (System.currentTimeMillis() - lastSendTime > 200) 
				{
					sendMessage();
					lastSendTime = System.currentTimeMillis();
				}
			}
		});
	}

	/**
	 *@description
	 *发送信息
	 */
	private void sendMessage() 
	{

		if (!mApplication.bleConnected) // BLE没有连接
		{
			ToastUtil.showShortToast(CustomizeModeActivity.this,getString(R.string.bluetooth_not_connected));
			return;
		}
		// A recreated screen restores the switch, which calls here, before onResume loads the list.
		if (modeList == null)
		{
			return;
		}
		// Relies on selectIndex being a valid position in the freshly loaded list.
		CustomizeMode currentMode = modeList.get(selectIndex);

		int bgclr_R = currentMode.getRed();
		int bgclr_G = currentMode.getGreen();
		int bgclr_B = currentMode.getBlue();
		int bgclr_w = currentMode.getWhite();
		int mode = currentMode.getMode();
		int dir = currentMode.getDirection();
		String effect = currentMode.getEffect();
		// An unset entry is sent as one group of four 255 values.
		if (effect.equals("Undefined")) 
		{
			effect = "255,255,255,255&";
		}
		// Effect groups are separated by "&" and values by ",": "255,255,255,255&" gives 1 group,
		// because split drops the trailing empty piece.
		int effectCount = effect.split("&").length;
		effect = effect.replace("&", ",");
		// After "&" becomes ",", one flat array holds every value: the example above yields four
		// strings.
		final Object[] strs = effect.split(",");

		byte[] msgArray = null;
		// Models 5 and 6 use a 50-byte frame that carries a white byte, so every later field sits
		// one byte higher than in the 39-byte frame. The same model check must stay in step at the
		// buffer size, the header layout, the effect loop and the packet marker.
		if (mConfigModelDB.getConfigModel().getModel() == 5 || mConfigModelDB.getConfigModel().getModel() == 6)
		{
			msgArray = mApplication.ledcom_tempbyte(50);
		} 
		else 
		{
			msgArray = mApplication.ledcom_tempbyte(39);
		}
		msgArray[0] = (byte) bgclr_R;
		msgArray[1] = (byte) bgclr_G;
		msgArray[2] = (byte) bgclr_B;

		if (mConfigModelDB.getConfigModel().getModel() == 5 || mConfigModelDB.getConfigModel().getModel() == 6) 
		{
			msgArray[3] = (byte) bgclr_w;
			msgArray[4] = (byte) mode;
			msgArray[5] = (byte) dir;
			msgArray[6] = (byte) speed;
			msgArray[7] = (byte) brightness;
			msgArray[8] = (byte) state;
			msgArray[9] = (byte) effectCount;
		}
		else
		{
			msgArray[3] = (byte) mode;
			msgArray[4] = (byte) dir;
			msgArray[5] = (byte) speed;
			msgArray[6] = (byte) brightness;
			msgArray[7] = (byte) state;
			msgArray[8] = (byte) effectCount;
		}
		// ka counts the skipped values, so later bytes move down to close the gaps.
		int ka = 0;
		// Each value is parsed and cast to a byte, so 255 is stored as 0xFF.
		for (int i = 0; i < strs.length; i++) 
		{
			if (mConfigModelDB.getConfigModel().getModel() == 5 || mConfigModelDB.getConfigModel().getModel() == 6)
			{
				msgArray[i + 10] = (byte) new Integer((String) strs[i])
						.intValue();
			} 
			else 
			{
				// 跳过每组效果中的第4个值
				if (i == 3) 
				{
					ka++;
					continue;
				} 
				else if (i > 3 && (i - 3) == ka * 4) 
				{
					ka++;
					continue;
				}
				// Each group of four packs into three bytes. Group 1 (i = 0..2) lands at indexes
				// 9..11, and group 2 (i = 4..6) at 12..14. The 30 bytes after the 9-byte header
				// hold ten such groups.
				msgArray[i + 9 - ka] = (byte) new Integer((String) strs[i])
						.intValue();
			}
		}
		// The frame is cut into pieces with a size of 16, and each piece goes out as its own
		// numbered packet.
		final Object[] subAry = DigitalTrans.splitAry(msgArray, 16);
		if (singleThreadExecutor == null) 
		{
			singleThreadExecutor = Executors.newSingleThreadExecutor();
		}

		for (int i = 0; i < subAry.length; i++) 
		{

			final int index = i;
			singleThreadExecutor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						// Each packet is 18 bytes: a marker byte for the model family, the piece
						// index, then the piece's bytes from index 2.
						byte[] msgArray = mApplication.ledcom_tempbyte(18);
						if (mConfigModelDB.getConfigModel().getModel() == 5 ||mConfigModelDB.getConfigModel().getModel() == 6) 
						{
							msgArray[0] = (byte) 0x33;
						} 
						else
						{
							msgArray[0] = (byte) 0x08;
						}

						msgArray[1] = (byte) index;

						byte[] subAryItem = (byte[]) subAry[index];
						byte[] byteAy = new byte[subAryItem.length];
						for (int i = 0; i < subAryItem.length; i++) 
						{
							byteAy[i] = subAryItem[i];
						}
						for (int i = 0; i < byteAy.length; i++) 
						{
							msgArray[i + 2] = byteAy[i];
						}
						for (byte i : msgArray) 
						{
							// Logs every packet byte as an unsigned value from 0 to 255.
							Logger.w("SetControllerActivity/sendMessage858-->"+ (i & 0xFF));
						}
						mApplication.sendData(msgArray);
						// The sleep runs on the executor thread, spacing consecutive packets at
						// least 250 ms apart without blocking the UI.
						Thread.sleep(250);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void setModeData() 
	{
		List<Object[]> list = new ArrayList<Object[]>();
		List<String> list1 = new ArrayList<String>();

		// Replaces modeList with a fresh copy from the database; the wheel labels and images are
		// rebuilt from it in the same order.
		modeList = modeDB.getAll();
		for (CustomizeMode mode : modeList) {
			if ("Undefined".equals(mode.getEffect())) 
			{
				// An unset entry shows the label "null" and passes its single "Undefined" string
				// to the adapter.
				list.add(new String[] { mode.getEffect() });
				list1.add("null");
			} 
			else 
			{

				// A defined effect is passed to the adapter as its "&"-separated groups, each
				// still a comma string.
				String[] str = mode.getEffect().split("&");
				List<String> list2 = new ArrayList<String>();
				for (String value : str) 
				{
					list2.add(value);
				}
				list.add(list2.toArray());
				list1.add(mode.getName());
			}
		}
		MyImageAdapter adapter = new MyImageAdapter(CustomizeModeActivity.this,list, list1, R.layout.country_layout, true);
		modeWheelView.setViewAdapter(adapter);
		modeWheelView.setVisibleItems(5);
		// Restores the previous selection so a reload does not jump the wheel back to the first
		// item.
		modeWheelView.setCurrentItem(selectIndex);
	}

	protected void onDestroy() 
	{
		super.onDestroy();
		Logger.w("CustomerModeActivity/onDestroy-->");
		if (singleThreadExecutor != null) 
		{
			// shutdown lets packets already queued finish but refuses new ones. Clearing the field
			// makes any later send build a new executor.
			singleThreadExecutor.shutdown();
			singleThreadExecutor = null;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) 
		{
			// Refreshes the list from the edit screen's saved changes before resending. onResume
			// then rebuilds the wheel from the database.
			modeList = modeDB.getAll();
			sendMessage();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		setModeData();
		// CompoundButton only calls the listener when the checked value changes, so resuming sends
		// a frame only if the app-wide light flag differs from the switch.
		switchCompat.setChecked(mApplication.isLight());
		Logger.w("StaticColorActivity/onResume-->");
	}

	private long lastSendTime = 0L;
	
	/**
	 * Logs each received intent's action under the "followspot" tag and does nothing else.
	 */
	public class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("followspot", "bluetoothReceiver" + intent.getAction());
		}

	}
}
