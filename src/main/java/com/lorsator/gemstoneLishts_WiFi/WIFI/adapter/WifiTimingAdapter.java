/*
 * Shows a list of Timing entries in a RecyclerView, one row each with a name, a day summary and
 * on/off times, and passes row and delete-button taps to a listener as list positions.
 * onCreateViewHolder inflates a row and attaches its click listeners once. onBindViewHolder writes
 * the current position into the row and button tags and fills the texts, so the listeners report
 * whichever position was bound last. The list is held by reference and swapped through
 * setTimingList, which redraws every row.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;

import java.util.ArrayList;

public class WifiTimingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;
	private ArrayList<Timing> mTimingList;
	private OnItemClickListener mOnItemClickListener;

	/**
	 * Replaces the held list reference and calls notifyDataSetChanged, so every visible row is
	 * bound again.
	 */
	public void setTimingList(ArrayList<Timing> timingList, boolean isAdd) {
		mTimingList = timingList;
		notifyDataSetChanged();
	}

	public WifiTimingAdapter(Context context, ArrayList<Timing> timingList) {
		mContext = context;
		mTimingList = timingList;
	}

	@Override
	public int getItemCount() {
		// Throws if the list is null, so both the constructor and setTimingList need a non-null
		// list.
		return mTimingList.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.timing_recyclerview_item_rel, null);
		MyHolder holder = new MyHolder(view);
		holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					// The tag is the position stored by onBindViewHolder; the listener is
					// optional, and taps are dropped while it is null.
					mOnItemClickListener.onItemClick((Integer) v.getTag());
				}
			}
		});
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener
							.onItemDeleteClick((Integer) v.getTag());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		MyHolder myHolder = (MyHolder) holder;
		// Tags are rewritten on every bind because a recycled holder keeps its old listeners,
		// which read the position only from these tags.
		myHolder.mRelativeLayout.setTag(pos);
		myHolder.deleteButton.setTag(pos);
		Timing timing = mTimingList.get(pos);
		if (timing != null) {
			myHolder.nameText.setText(timing.getTimingName());
			// week is an unsigned bitmask: bits 0-6 are Monday to Sunday,
			// 0x80 marks a yearly date
			int week = timing.getWeek();
			// A negative value is read as a signed byte and moved into 0..255; for example -128
			// becomes 128, which is 0x80.
			if (week < 0) {
				week = 256 + week;
			}
			String string = "";
			// Exact values pick a single label: 0x7f (all seven day bits) gives 每天, 0x80 gives 每年,
			// 0x1f (bits 0-4) gives 工作日 and 0 gives 一次; any other value lists its days below.
			if (week == 0x7f) {
				string += mContext.getString(R.string.每天);
				myHolder.weekText.setText(string);
			} else if (week == 0x80) {
				string += mContext.getString(R.string.每年);
				myHolder.weekText.setText(string);
			} else if (week == 0x1f) {
				string += mContext.getString(R.string.工作日);
				myHolder.weekText.setText(string);
			} else if (week == 0x00) {
				string += mContext.getString(R.string.一次);
				myHolder.weekText.setText(string);
			} else {
				string = "";
				// Each set bit adds its day label followed by a space, except 周日, which comes
				// last; for example 0x05 gives the 周一 and 周三 labels. Bit 7 is not checked here, so
				// 0x81 shows only 周一.
				if ((week & 1) == 1)
					string += mContext.getString(R.string.周一) + " ";
				if (((week >> 1) & 1) == 1)
					string += mContext.getString(R.string.周二) + " ";
				if (((week >> 2) & 1) == 1)
					string += mContext.getString(R.string.周三) + " ";
				if (((week >> 3) & 1) == 1)
					string += mContext.getString(R.string.周四) + " ";
				if (((week >> 4) & 1) == 1)
					string += mContext.getString(R.string.周五) + " ";
				if (((week >> 5) & 1) == 1)
					string += mContext.getString(R.string.周六) + " ";
				if (((week >> 6) & 1) == 1)
					string += mContext.getString(R.string.周日);
				myHolder.weekText.setText(string);
			}
			int onHour = timing.getOnHour();
			int onMinute = timing.getOnMinute();
			int onMonth = timing.getOnMonth();
			int onDay = timing.getOnDay();

			int offHour = timing.getOffHour();
			int offMinute = timing.getOffMinute();
			int offMonth = timing.getOffMonth();
			int offDay = timing.getOffDay();
			String onHourStr;
			String onMinuteStr;
			String offHourStr;
			String offMinuteStr;
			// Hours and minutes are zero-padded to two digits, so 7 becomes "07" and 12 stays
			// "12"; month and day are not padded.
			if (onHour < 10) {
				onHourStr = "0" + onHour;
			} else {
				onHourStr = onHour + "";
			}
			if (onMinute < 10) {
				onMinuteStr = "0" + onMinute;
			} else {
				onMinuteStr = onMinute + "";
			}
			if (offHour < 10) {
				offHourStr = "0" + offHour;
			} else {
				offHourStr = offHour + "";
			}
			if (offMinute < 10) {
				offMinuteStr = "0" + offMinute;
			} else {
				offMinuteStr = offMinute + "";
			}
			// Only the exact yearly value adds month-day; for example month 3, day 5, 7:30 shows
			// as 开 3-5 07:30.
			if (week == 0x80) {
				myHolder.onTimeText.setText(mContext.getString(R.string.开) + " "
						+ onMonth + "-" + onDay + " " + onHourStr + ":"
						+ onMinuteStr);
				myHolder.offTimeText.setText(mContext.getString(R.string.关)
						+ " " + offMonth + "-" + offDay + " " + offHourStr
						+ ":" + offMinuteStr);
			} else {
				myHolder.onTimeText.setText(mContext.getString(R.string.开) + " "
						+ onHourStr + ":" + onMinuteStr);
				myHolder.offTimeText.setText(mContext.getString(R.string.关)
						+ " " + offHourStr + ":" + offMinuteStr);
			}
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public interface OnItemClickListener {
		public void onItemClick(int pos);

		public void onItemDeleteClick(int pos);
	}

	/**
	 * Looks up the row's child views once per inflated row, so binding only sets text and tags.
	 */
	class MyHolder extends RecyclerView.ViewHolder {

		private RelativeLayout mRelativeLayout;
		private TextView nameText, weekText, onTimeText, offTimeText;
		private Button deleteButton;

		public MyHolder(View view) {
			super(view);
			mRelativeLayout = view
					.findViewById(R.id.timing_container_rel);
			nameText = view.findViewById(R.id.name_textview);
			weekText = view.findViewById(R.id.week_textview);
			onTimeText = view.findViewById(R.id.on_time_textview);
			offTimeText = view.findViewById(R.id.off_time_textview);
			deleteButton = view.findViewById(R.id.btnDelete);
		}
	}

}
