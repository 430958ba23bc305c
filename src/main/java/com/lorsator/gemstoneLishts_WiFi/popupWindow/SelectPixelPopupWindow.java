/*
 * Shows a full-screen popup with three looping wheels, each offering the digits 0 to 9. The
 * constructor that takes a context and three positions builds everything; the other constructors
 * only forward to PopupWindow and set up no wheels, lists or listeners. Wheel listeners keep the
 * three position fields current. Confirm passes those fields to the OnClickListener and then
 * dismisses. The edit view, or a touch released above the container, dismisses without the
 * callback.
 */
package com.lorsator.gemstoneLishts_WiFi.popupWindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class SelectPixelPopupWindow extends PopupWindow {

	/**
	 * Start at the constructor arguments and change only through the wheel listeners, so
	 * confirming untouched wheels built with (1,2,3) reports (1,2,3).
	 */
	private int onePosition = 0;
	private int twoPosition = 0;
	private int threePosition = 0;

	/**
	 * 确定按钮的监听
	 */
	private OnClickListener mClickListener;

	/**
	 * Each list holds 0 to 9 in order, so a wheel's selected index equals the digit shown; index 7
	 * displays 7.
	 */
	private List<Integer> oneList;
	private List<Integer> twoList;
	private List<Integer> threeList;

	/**
	 * Can be set at any time before confirm; if it is left null, confirm only dismisses.
	 */
	public void setOnClickListener(OnClickListener listener) {
		mClickListener = listener;
	}

	public SelectPixelPopupWindow(int width, int height) {
		super(width, height);
	}


	public SelectPixelPopupWindow(Context context, int onePosition, int twoPosition, int threePosition) {
		super(context);

		// Width and height are set to MATCH_PARENT so the content view covers the screen and the
		// touch listener below can see taps outside the container.
		RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.select_pixel_popupwindow_rel, null);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(contentView);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x55000000);
		// 设置封面
		setBackgroundDrawable(dw);
		setAnimationStyle(R.style.AnimBottom);


		this.onePosition = onePosition;
		this.twoPosition = twoPosition;
		this.threePosition = threePosition;

		oneList = new ArrayList<>();
		twoList = new ArrayList<>();
		threeList = new ArrayList<>();

		for (int i = 0; i < 10; i++) {
			oneList.add(i);
			twoList.add(i);
			threeList.add(i);
		}

		TextView editView = contentView.findViewById(R.id.edit_textview);
		TextView confirmView = contentView.findViewById(R.id.confirm_textview);

		// A single style object is shared by all three wheels, so editing it changes every wheel.
		WheelView.WheelViewStyle wheelViewStyle = new WheelView.WheelViewStyle();
		wheelViewStyle.selectedTextColor = Color.parseColor("#0288ce");
		wheelViewStyle.textColor = Color.GRAY;
		wheelViewStyle.textSize = context.getResources().getInteger(R.integer.wheel_textsize);
		wheelViewStyle.selectedTextSize = context.getResources().getInteger(R.integer.wheel_textsize);

		WheelView oneWheelView = contentView.findViewById(R.id.one_wheelview);
		oneWheelView.setWheelAdapter(new ArrayWheelAdapter(context));
		oneWheelView.setSkin(WheelView.Skin.Holo);
		oneWheelView.setWheelData(oneList);
		oneWheelView.setStyle(wheelViewStyle);
		// Looping lets the wheel wrap from 9 back to 0 and the other way round.
		oneWheelView.setLoop(true);
		oneWheelView.setSelection(onePosition);

		WheelView twoWheelView = contentView.findViewById(R.id.two_wheelview);
		twoWheelView.setWheelAdapter(new ArrayWheelAdapter(context));
		twoWheelView.setSkin(WheelView.Skin.Holo);
		twoWheelView.setWheelData(twoList);
		twoWheelView.setStyle(wheelViewStyle);
		twoWheelView.setLoop(true);
		twoWheelView.setSelection(twoPosition);

		WheelView threeWheelView = contentView.findViewById(R.id.three_wheelview);
		threeWheelView.setWheelAdapter(new ArrayWheelAdapter(context));
		threeWheelView.setSkin(WheelView.Skin.Holo);
		threeWheelView.setWheelData(threeList);
		threeWheelView.setStyle(wheelViewStyle);
		threeWheelView.setLoop(true);
		threeWheelView.setSelection(threePosition);

		// Each listener records only its own wheel's index, so the three fields update
		// independently and confirm reads whatever each held last.
		oneWheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
			@Override
			public void onItemSelected(int position, Object o) {
				Logger.w("SelectRoomPopupWindow/onItemSelected1-->" + position);
				SelectPixelPopupWindow.this.onePosition = position;
			}
		});

		twoWheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
			@Override
			public void onItemSelected(int position, Object o) {
				Logger.w("SelectRoomPopupWindow/onItemSelected2-->" + position);
				SelectPixelPopupWindow.this.twoPosition = position;
			}
		});

		threeWheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
			@Override
			public void onItemSelected(int position, Object o) {
				Logger.w("SelectRoomPopupWindow/onItemSelected3-->" + position);
				SelectPixelPopupWindow.this.threePosition = position;
			}
		});


		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mClickListener != null) {
					mClickListener.onConfirmClick(SelectPixelPopupWindow.this.onePosition,
							SelectPixelPopupWindow.this.twoPosition, SelectPixelPopupWindow.this.threePosition);
				}
				// Runs after the callback whether or not a listener was set, so confirm always
				// closes the popup.
				dismiss();
			}
		});

		// Closes without calling the listener; the positions the wheels reached are not reported.
		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		contentView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// The container's top and the touch y are both measured within the content view.
				// With the top at 800 px, a release at y=300 dismisses and one at y=900 does not.
				// Returning true consumes every touch on this view.
				int height = contentView.findViewById(R.id.popup_container_lin).getTop();
				int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

	/**
	 * These constructors only forward to PopupWindow, leaving the wheels, lists and listeners
	 * unset.
	 */
	public SelectPixelPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectPixelPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SelectPixelPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public SelectPixelPopupWindow(View contentView) {
		super(contentView);
	}

	public SelectPixelPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	public SelectPixelPopupWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}

	/**
	 * 点击确定按钮后回调的接口
	 */
	public interface OnClickListener {
		void onConfirmClick(int onePosition, int twoPosition, int threePosition);
	}

}
