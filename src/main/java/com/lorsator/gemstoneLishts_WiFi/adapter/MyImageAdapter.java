/*
 * Builds each wheel row as a horizontal set of children inside the item layout: an optional name
 * label, then one child for each entry of that item's Object array. Integer entries become views
 * with that drawable resource as background, "r,g,b" strings become solid colour swatches, the
 * string "Undefined" becomes a full-width label, and any other object becomes centred text.
 * Images, swatches and texts get zero width with weight 1, so they share the row width equally.
 * The wheel's item count is the number of arrays in flags.
 */
package com.lorsator.gemstoneLishts_WiFi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.R;

import java.util.List;

/**
 * Wheel adapter that shows each item as a row of images, colours or texts,
 * optionally preceded by a name.
 */
public class MyImageAdapter extends AbstractWheelTextAdapter {
	/**
	 * One array per wheel item; its entries may mix Integer resource ids, "r,g,b" or "Undefined"
	 * strings, and other objects.
	 */
	private List<Object[]> flags;
	private List<String> nameList;
	private Context mContext;
	private boolean hasName = false;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the current context
	 * @param flags
	 *            the entries of each item
	 * @param nameList
	 *            the name of each item
	 * @param textViewResourceId
	 *            the item layout resource
	 * @param hasName
	 *            whether the names are shown
	 */
	public MyImageAdapter(Context context, List<Object[]> flags,
			List<String> nameList, int textViewResourceId, boolean hasName) {
		super(context, textViewResourceId, 0);
		mContext = context;
		this.flags = flags;
		this.nameList = nameList;
		this.hasName = hasName;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = super.getItem(index, convertView, parent);
		LinearLayout itemLayout = view
				.findViewById(R.id.itemLayout);
		// Clears children added by an earlier call, so a reused row holds only this item's
		// entries.
		itemLayout.removeAllViews();
		// The literal string "null" hides the name for that item; when hasName is set, nameList
		// needs an entry at every index that flags has.
		if (hasName && !nameList.get(index).equals("null")) {
			itemLayout.setHorizontalGravity(Gravity.NO_GRAVITY);
			TextView textView = new TextView(mContext);
			textView.setText(nameList.get(index));
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(14);
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
					mContext.getResources().getDimensionPixelOffset(R.dimen.x100),
					LayoutParams.WRAP_CONTENT);
			nameParams.setMargins(mContext.getResources()
					.getDimensionPixelOffset(R.dimen.x5), 0, 0, 0);
			itemLayout.addView(textView, nameParams);
		}
		// k counts only colour swatches while count is all entries, so the right margin below is
		// added when the number of swatches reaches count; for example, the third of three colour
		// entries gets it.
		int count = flags.get(index).length, k = 0;
		for (Object object : flags.get(index)) {
			if (object.getClass().equals(Integer.class)) {
				View view1 = new View(mContext);
				view1.setBackgroundResource((Integer) object);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0,
						mContext.getResources().getDimensionPixelOffset(
								R.dimen.x20), 1);
				params.setMargins(
						mContext.getResources().getDimensionPixelOffset(
								R.dimen.x5),
						0,
						mContext.getResources().getDimensionPixelOffset(
								R.dimen.x5), 0);
				itemLayout.addView(view1, params);
			} else {
				if (object.getClass().equals(String.class)) {
					String str = object.toString();
					if (str.equals("Undefined")) {
						TextView undefined = new TextView(mContext);
						undefined.setText("Undefined");
						undefined.setGravity(Gravity.CENTER);
						undefined.setTextColor(Color.BLACK);
						undefined.setTextSize(14);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						itemLayout.addView(undefined, params);
						continue;
					}
					// colour given as "r,g,b"
					String[] colors = object.toString().split(",");
					View view1 = new View(mContext);
					view1.setBackgroundColor(Color.rgb(
							Integer.valueOf(colors[0]),
							Integer.valueOf(colors[1]),
							Integer.valueOf(colors[2])));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							0,
							mContext.getResources().getDimensionPixelOffset(
									R.dimen.x20), 1);
					if (++k == count) {
						params.setMargins(
								0,
								0,
								mContext.getResources().getDimensionPixelOffset(
										R.dimen.x5), 0);
					}
					itemLayout.addView(view1, params);
				} else {
					TextView textView = new TextView(mContext);
					textView.setText(object.toString());
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(Color.BLACK);
					textView.setTextSize(14);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							0, LayoutParams.MATCH_PARENT, 1);
					itemLayout.addView(textView, params);
				}
			}
		}
		return view;
	}

	@Override
	public int getItemsCount() {
		return flags.size();
	}

	@Override
	protected CharSequence getItemText(int index) {
		return flags.get(index).toString();
	}
}
