/*
 * Shows a full-screen, dimmed popup with three looping wheels, each listing the digits 0 to 9, and
 * reports the three chosen indices to a listener. The main constructor builds the views and
 * presets each wheel from the given positions. Selection callbacks then keep onePosition,
 * twoPosition and threePosition in step with the wheels. Confirm passes those three fields to the
 * registered OnClickListener and closes the popup, while cancel or a tap above the panel only
 * closes it. The other constructors just forward to PopupWindow and set up none of this.
 */
package com.lorsator.gemstoneLishts_WiFi.popupWindow;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class WifiSelectPixelPopupWindow extends PopupWindow {

	/**
	 * Three separate lists with the same contents, the digits 0 to 9, one per wheel; since each
	 * value equals its index, a selected position is also the digit shown.
	 */
	private List<Integer> oneList;
	private List<Integer> twoList;
	private List<Integer> threeList;
	/**
	 * Current index of each wheel: set from the constructor arguments, overwritten by the wheel
	 * callbacks, and read when confirm is pressed.
	 */
	private int onePosition = 0;
	private int twoPosition = 0;
	private int threePosition = 0;
	/**
	 * Receives the confirm result; if it stays null, confirm only closes the popup.
	 */
	private OnClickListener mClickListener;
	
	public void setOnClickListener(OnClickListener t) {
		mClickListener = t;
	}
	
	@SuppressWarnings("deprecation")
	public WifiSelectPixelPopupWindow(int width, int height) {
		super(width, height);
	}
	
	
	/**
	 * Builds the full picker; the three position arguments are indices into the 0 to 9 wheel data.
	 */
	@SuppressWarnings("static-access")
	public WifiSelectPixelPopupWindow(final Context context, int onePosition, int twoPosition, int threePosition) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		//加载popupwindow的布局文件
		final RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.select_pixel_popupwindow_rel,
				null);
		// Matching the parent in both directions lets the content view cover the screen, so the
		// touch listener below also sees taps on the dimmed area above the panel.
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.MATCH_PARENT);
		this.setContentView(contentView);
		this.setFocusable(true);  
        ColorDrawable dw = new ColorDrawable(0x55000000); //半透明背景色   
        this.setBackgroundDrawable(dw); 
        this.setAnimationStyle(R.style.AnimBottom); 
        
        // Stored before the wheels are set up, so confirm has values even if no selection callback
        // ever fires.
        this.onePosition = onePosition;
		this.twoPosition = twoPosition;
		this.threePosition = threePosition;
		
		oneList = new ArrayList<Integer>();
		twoList = new ArrayList<Integer>();
		threeList = new ArrayList<Integer>();
		for (int i = 0; i < 10; i++) {
			oneList.add(i);
			twoList.add(i);
			threeList.add(i);
		}
		
		TextView edit_textview = contentView.findViewById(R.id.edit_textview);
		TextView confirm_textview = contentView.findViewById(R.id.confirm_textview);
		
		final WheelView one_wheelview = contentView.findViewById(R.id.one_wheelview);
		final WheelView two_wheelview = contentView.findViewById(R.id.two_wheelview);
		final WheelView three_wheelview = contentView.findViewById(R.id.three_wheelview);
		
		WheelView.WheelViewStyle wheelViewStyle = new WheelView.WheelViewStyle();
		// One style object is shared by all three wheels; normal and selected text use the same
		// size, so only the colour marks the selection.
		wheelViewStyle.selectedTextColor = Color.parseColor("#0288ce");
		wheelViewStyle.textColor = Color.GRAY;
		wheelViewStyle.textSize = context.getResources().getInteger(R.integer.wheel_textsize);
		wheelViewStyle.selectedTextSize = context.getResources().getInteger(R.integer.wheel_textsize);
		
		one_wheelview.setWheelAdapter(new ArrayWheelAdapter(context));
		one_wheelview.setSkin(WheelView.Skin.Holo);
		one_wheelview.setWheelData(oneList);
		one_wheelview.setStyle(wheelViewStyle);
		// Looping lets a wheel scroll past 9 straight back to 0.
		one_wheelview.setLoop(true);  
		one_wheelview.setSelection(this.onePosition);
		
		two_wheelview.setWheelAdapter(new ArrayWheelAdapter(context));
		two_wheelview.setSkin(WheelView.Skin.Holo);
		two_wheelview.setWheelData(twoList);
		two_wheelview.setStyle(wheelViewStyle);
		two_wheelview.setLoop(true);  
		two_wheelview.setSelection(this.twoPosition);
		
		three_wheelview.setWheelAdapter(new ArrayWheelAdapter(context));
		three_wheelview.setSkin(WheelView.Skin.Holo);
		three_wheelview.setWheelData(threeList);
		three_wheelview.setStyle(wheelViewStyle);
		three_wheelview.setLoop(true);  
		three_wheelview.setSelection(this.threePosition);
		
		one_wheelview.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
	        @Override
	        public void onItemSelected(int position, Object o) {
	        	//选中的事件
	        	Logger.w("SelectRoomPopupWindow/onItemSelected1-->"+position);
	        	// Keeps the field in step with the wheel, because the confirm handler reads only
	        	// these fields and never the wheels themselves.
	        	WifiSelectPixelPopupWindow.this.onePosition = position;
	        	
	        }
		});
		
		two_wheelview.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
	        @Override
	        public void onItemSelected(int position, Object o) {
	        	//选中的事件
	        	Logger.w("SelectRoomPopupWindow/onItemSelected2-->"+position);
	        	WifiSelectPixelPopupWindow.this.twoPosition = position;
	        }
		});
		
		three_wheelview.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
	        @Override
	        public void onItemSelected(int position, Object o) {
	        	//选中的事件
	        	Logger.w("SelectRoomPopupWindow/onItemSelected3-->"+position);
	        	WifiSelectPixelPopupWindow.this.threePosition = position;
	        }
		});
        
		//视图设置监听
		confirm_textview.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
            	// Example: with the wheels on 1, 4 and 7 the listener gets onConfirmClick(1, 4,
            	// 7); the popup closes whether or not a listener is set.
            	if(mClickListener!=null)
            		mClickListener.onConfirmClick(WifiSelectPixelPopupWindow.this.onePosition,
            				WifiSelectPixelPopupWindow.this.twoPosition,
            				WifiSelectPixelPopupWindow.this.threePosition);
            	dismiss();
            }

		});  
		
		//取消
		edit_textview.setOnClickListener(new View.OnClickListener() {  
            // Cancel closes without calling the listener, so any wheel changes are dropped.
            public void onClick(View v) {  
            	dismiss();
            }  
		});
		
		
		
		//RelativeLayout中view触屏监听
		contentView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Uses the top edge of the panel container as the boundary: a finger lifted at y =
				// 200 when that top is 600 counts as a tap outside and closes the popup.
				int height = contentView.findViewById(R.id.popup_container_lin).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the content view, including presses and
				// moves, so only a lift above the panel has an effect.
				return true;
			}
		});
    }
	
	public WifiSelectPixelPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WifiSelectPixelPopupWindow(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public WifiSelectPixelPopupWindow(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public WifiSelectPixelPopupWindow(View contentView) {
		super(contentView);
	}
	
	public WifiSelectPixelPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}
	
	public WifiSelectPixelPopupWindow(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
	}
	
	
	/**
	 * Callback for the confirm button; the three arguments are wheel indices, which here equal the
	 * digits selected.
	 */
	public interface OnClickListener {
		public void onConfirmClick(int onePosition, int twoPosition, int threePosition);
	} 
	
	
}
