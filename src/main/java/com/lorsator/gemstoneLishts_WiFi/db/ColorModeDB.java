/*
 * Keeps a fixed bank of colour slots (red, green, blue and brightness per row) in SQLite and maps
 * them to ColorMode beans. On first creation the table is filled with 100 default rows, so callers
 * mostly read slots with getAll and overwrite them with update by id rather than insert new ones.
 * Values are written as integers and read back by column position.
 */
package com.lorsator.gemstoneLishts_WiFi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsator.gemstoneLishts_WiFi.bean.ColorMode;

import java.util.ArrayList;
import java.util.List;

public class ColorModeDB extends SQLiteOpenHelper{
	
	private static final int VERSION = 1;
	public static final String TABLENAME = "ColorModeTable";
	public static final String ID = "_id";
	public static final String RED = "red";//R值
	public static final String GREEN = "green"; //G值
	public static final String BLUE = "blue"; //B值
	public static final String BRIGHTNESS = "brightness"; //亮度
	
	
	
	private Context context;
	
	public ColorModeDB(Context context) {
		super(context,TABLENAME,null,VERSION);
		this.context = context;
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns are declared VARCHAR but receive integers, so SQLite stores them as text and
		// getAll converts them back with getInt.
		String strSql = "CREATE TABLE IF NOT EXISTS "+ TABLENAME +" ("+ID+" INTEGER PRIMARY KEY,"
							+ RED +" VARCHAR,"
							+ GREEN +" VARCHAR,"
							+ BLUE +" VARCHAR,"
							+ BRIGHTNESS +" VARCHAR)";
		db.execSQL(strSql);
		
		//如果数据库是第一次创建，则初始化颜色记录
		for(int i= 0; i<100; i++){
			db.execSQL("INSERT INTO " + TABLENAME + " (" + RED +","+ GREEN + 
					","+ BLUE + "," + BRIGHTNESS +
					") VALUES (?, ?, ?, ?)",
					new Object[]{0, 0, 0, 255});
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade wipes any edited colours and restores the 100 default slots.
		db.execSQL("DROP TABLE IF EXISTS "+ TABLENAME);
		onCreate(db);
	}
	
	

	/**
	 * 插入一个
	 */
	public void insert(ColorMode mode){
		
		SQLiteDatabase db = getWritableDatabase();
		
		String strSql = "INSERT INTO "+ TABLENAME +" (" + RED +","+ GREEN + 
						","+ BLUE + "," + BRIGHTNESS +
						") VALUES (?,?,?,?)";
		// Inserting adds a row after the seeded ones; with 100 slots the new one gets _id 101.
		Object[] bindArgs = {mode.getRed(), mode.getGreen(), mode.getBlue(), mode.getBrightness()};
		db.execSQL(strSql, bindArgs);
	}
	
	/**
	 * 更新一个
	 */
	public void update(ColorMode mode) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		String strSql = "update "+ TABLENAME +" set "+ RED +" = ?, "+ GREEN +" = ?, "+ BLUE +
						" = ?, "+ BRIGHTNESS +" = ? WHERE "+ ID +" = ?";
		// The id is bound last for the WHERE clause; an id outside the existing slots updates
		// nothing.
		Object[] bindArgs = {mode.getRed(), mode.getGreen(), mode.getBlue(), mode.getBrightness(), mode.getId()};
		db.execSQL(strSql, bindArgs);
	}
	
	/**
	 * 查询所有
	 */
	public List<ColorMode> getAll(){
		SQLiteDatabase db = getReadableDatabase();
		
		String strSql = "SELECT * FROM "+ TABLENAME;
		Cursor c = db.rawQuery(strSql, null);
		c.moveToFirst();
		List<ColorMode> modeList = new ArrayList<ColorMode>();
		while(!c.isAfterLast()){
			ColorMode mode = new ColorMode();
			modeList.add(mode);
			mode.setId(c.getInt(0));
			// Indices 1 to 4 follow the red, green, blue, brightness order of onCreate.
			mode.setRed(c.getInt(1));
			mode.setGreen(c.getInt(2));
			mode.setBlue(c.getInt(3));
			mode.setBrightness(c.getInt(4));
			
			c.moveToNext();
		}
		c.close();
		return modeList;
	}
		
	/**
	 * 删除一个
	 */
	public void delete(String id){
		SQLiteDatabase db = getWritableDatabase();
		String strSql = "delete FROM "+ TABLENAME +" WHERE _id = ?";
		// The String id is compared against the integer key, so "3" removes slot 3.
		db.execSQL(strSql, new Object[] {id});
	}
	
	
}
