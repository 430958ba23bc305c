/*
 * Looks up Android resource ids through reflection over the generated R.mipmap and R.id classes,
 * comparing each static field's name or int value. getSeTiaoId chains into getImageId by turning a
 * view id's field name into a mipmap name.
 */
package com.lorsator.gemstoneLishts_WiFi.util;

import android.content.Context;

import com.lorsator.gemstoneLishts_WiFi.R;

import java.lang.reflect.Field;

public class EffectManager {

	/**
	 * Returns 0 when no mipmap field has the given name.
	 */
	public static int getImageId(Context context,String imageName){
		Class resourceClass = R.mipmap.class;  
		Field[] fields = resourceClass.getFields();  
		int resId = 0;  
		for(Field r : fields)
		{
			try {
				if(imageName.equals(r.getName())){  
					resId = r.getInt(r);  
					break; 
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return resId;  
	}
	
	
	public static int getSeTiaoId(Context context,int imageViewIndex){
		String imageName;
		Class resourceClass = R.id.class;  
		Field[] fields = resourceClass.getFields();  
		int resId = 0;  
		for(Field r : fields)
		{
			try {
				if(imageViewIndex == r.getInt(r)){
					// Example: a view named imageView12 maps to the mipmap named t12.
					imageName = r.getName().replace("imageView", "t");
					resId = getImageId(context, imageName);
					break;  
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return resId;  
	}
	
	public static int getSeTiaoIndex(Context context,int rId){
		Class resourceClass = R.mipmap.class;  
		Field[] fields = resourceClass.getFields();  
		// 255 is returned when no mipmap field holds the id; otherwise the field name with every t
		// removed is parsed, so t12 gives 12.
		int index = 255;  
		for(Field r : fields)
		{
			try {
				if(rId == r.getInt(r)){
					index = Integer.parseInt(r.getName().replace("t", ""));
					break; 
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return index;  
	}
	
	
}
