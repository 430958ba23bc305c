/*
 * Shows a list of Timing schedules in a RecyclerView, one row per entry. Each row shows the
 * entry's name, a day summary decoded from its week bitmask, and zero-padded ON/OFF times. Taps on
 * a row or on its delete button go to a single OnItemClickListener with the row's position. The
 * position is read from a view tag that onBindViewHolder writes. setTimingList replaces the
 * backing list and redraws every row.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter;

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

public class TimingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Backing list that is read by position in getItemCount and onBindViewHolder; setTimingList
	 * replaces it as a whole rather than editing it.
	 */
	private ArrayList<Timing> mTimingList;
	private Context mContext;
	/**
	 * Swaps in the new list and redraws every row, because notifyDataSetChanged gives no finer
	 * change information.
	 */
	public void setTimingList(ArrayList<Timing> mTimingList,boolean ledStatus) {
		this.mTimingList = mTimingList;
		notifyDataSetChanged();
	}

	public TimingAdapter(Context context, ArrayList<Timing> timingList) {
		mContext = context;
		mTimingList = timingList;
	}

	@Override
	public int getItemCount() {
		return mTimingList.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.timing_recyclerview_item_rel, null);
		// Click listeners are attached once per holder, not on every bind; they find their row
		// through the view tag, so a recycled holder reports the position it is currently bound
		// to.
		RecyclerView.ViewHolder hold = new MyHolder(view);
		((MyHolder) hold).mRelativeLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is looked up at click time, so it can be set after rows
						// exist; while it is null, clicks are ignored.
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick((int)v.getTag());
						}
					}
				});
		((MyHolder) hold).deleteButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemDeleteClick((int)v.getTag());
						}
					}
				});
		return hold;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The position is stored as a boxed Integer tag on both clickable views, and the click
		// handlers unbox it with an (int) cast.
		final int positionInt = position;
		((MyHolder) holder).mRelativeLayout.setTag(positionInt);
		((MyHolder) holder).deleteButton.setTag(positionInt);
		final Timing timing = mTimingList.get(positionInt);
		// A null entry leaves whatever texts the recycled holder already showed.
		if(timing != null){
			((MyHolder) holder).nameText.setText(timing.getTimingName());
			int weekInt = timing.getWeek();
			// Maps a negative, sign-extended byte value back into 0..255; for example, -128
			// becomes 128, the yearly mode.
			if(weekInt < 0){
				weekInt = weekInt + 256;
			}
			String weekString = "";
            // 127 has bits 0-6 set (all seven days) and 31 has bits 0-4 set (Mon to Fri); 128 and
            // 0 are treated as whole modes rather than as day sets.
            if(weekInt == 127) {
            	weekString = weekString +mContext.getString(R.string.everyday);
            	((MyHolder) holder).weekText.setText(weekString);
            } else if(weekInt == 128) {
            	weekString = weekString +mContext.getString(R.string.every_year);
            	((MyHolder) holder).weekText.setText(weekString);
            } else if(weekInt == 31) {
            	weekString = weekString +mContext.getString(R.string.working_day);
            	((MyHolder) holder).weekText.setText(weekString);
            }else if(weekInt == 0) {
            	weekString = weekString +mContext.getString(R.string.once);
            	((MyHolder) holder).weekText.setText(weekString);
            } else{
            	// Bit 0 is Monday, up to bit 6 for Sunday; for example, 65 (0x41) gives "Mon Sun".
            	// Bit 7 is not read here, so 129 shows as "Mon ", and every name except Sun keeps
            	// a trailing space.
            	if((weekInt&0x01) == 1) weekString = weekString+"Mon ";
            	if(((weekInt>>1)&0x01) == 1) weekString = weekString+"Tue ";
            	if(((weekInt>>2)&0x01) == 1) weekString = weekString+"Wed ";
            	if(((weekInt>>3)&0x01) == 1) weekString = weekString+"Thu ";
            	if(((weekInt>>4)&0x01) == 1) weekString = weekString+"Fri ";
            	if(((weekInt>>5)&0x01) == 1) weekString = weekString+"Sat ";
            	if(((weekInt>>6)&0x01) == 1) weekString = weekString+"Sun";
            	((MyHolder) holder).weekText.setText(weekString);
            }
			int onHour = timing.getOnHour();
			int onMinute =timing.getOnMinute();
			int onMonth = timing.getOnMonth();
			int onDay = timing.getOnDay();
			int offHour = timing.getOffHour();
			int offMinute = timing.getOffMinute();
			int offMonth = timing.getOffMonth();
			int offDay = timing.getOffDay();
			String onHourString = "";
			// Pads to two digits: 7 gives "07", while 15 stays "15".
			if(onHour < 10){
				onHourString = "0"+onHour;
			}else{
				onHourString = onHour +"";
			}
			String onMinuteString = "";
			if(onMinute < 10){
				onMinuteString = "0"+onMinute;
			}else{
				onMinuteString = onMinute +"";
			}
			String offHourString = "";
			if(offHour < 10){
				offHourString = "0"+offHour;
			}else{
				offHourString = offHour +"";
			}
			String offMinuteString = "";
			if(offMinute < 10){
				offMinuteString = "0"+offMinute;
			}else{
				offMinuteString = offMinute +"";
			}
			// Only the yearly mode shows month and day, unpadded, e.g. "ON 3-5 07:30".
			if(weekInt == 128){
				((MyHolder) holder).onTimeText.setText("ON "+onMonth+"-"+onDay+" "+onHourString+":"+onMinuteString);
				((MyHolder) holder).offTimeText.setText("OFF "+offMonth+"-"+offDay+" "+offHourString+":"+offMinuteString);
			}else{
				((MyHolder) holder).onTimeText.setText("ON "+onHourString+":"+onMinuteString);
				((MyHolder) holder).offTimeText.setText("OFF "+offHourString+":"+offMinuteString);
			}
		}
	}

	/**
	 * Caches the row's views so that binding does not repeat findViewById.
	 */
	class MyHolder extends RecyclerView.ViewHolder {

		private TextView nameText, weekText, onTimeText, offTimeText;

		private RelativeLayout mRelativeLayout;
        private Button deleteButton;
        
		public MyHolder(View itemView) {
			super(itemView);
			mRelativeLayout = itemView
					.findViewById(R.id.timing_container_rel);
			nameText = itemView.findViewById(R.id.name_textview);
			weekText = itemView.findViewById(R.id.week_textview);
			onTimeText = itemView.findViewById(R.id.on_time_textview);
			offTimeText = itemView.findViewById(R.id.off_time_textview);
			deleteButton = itemView.findViewById(R.id.btnDelete);
		}
	}
	
    /**
     * Null until setOnItemClickListener is called; one instance is shared by all rows.
     */
    private OnItemClickListener   mOnItemClickListener;

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Both callbacks receive the adapter position taken from the clicked view's tag.
	 */
	public interface OnItemClickListener {
		  void onItemClick(int position);
		  void onItemDeleteClick(int position);
	}
}
