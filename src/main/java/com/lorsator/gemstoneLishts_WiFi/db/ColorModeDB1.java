/*
 * Stores colour entries with a colour string, begin and end values, a brightness and a selected
 * flag in SQLite, and maps them to ColorMode1 beans. The table starts empty; rows are added with
 * insert, changed by id with update and read back as a list by column position. The selected flag
 * is saved as 1 or 0 and turned back into a boolean when read.
 */
package com.lorsator.gemstoneLishts_WiFi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsator.gemstoneLishts_WiFi.bean.ColorMode1;

import java.util.ArrayList;
import java.util.List;

public class ColorModeDB1 extends SQLiteOpenHelper{
	
	private static final int VERSION = 1;
	public static final String TABLENAME = "ColorModeTable";
	public static final String ID = "_id";
	public static final String COLOR = "color";// 色值 
	public static final String BEGIN = "begin"; //开始值
	public static final String END = "end"; //结束值
	public static final String BRIGHTNESS = "brightness"; //亮度
	public static final String STATUS = "status"; //选中状态
	
	
	private Context context;
	
	public ColorModeDB1(Context context) {
		// TABLENAME also names the database file; VERSION changes trigger onUpgrade.
		super(context,TABLENAME,null,VERSION);
		this.context = context;
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Reads in getAll depend on this order: _id, color, begin, end, brightness, status.
		String strSql = "CREATE TABLE IF NOT EXISTS "+ TABLENAME +" ("+ID+" INTEGER PRIMARY KEY,"
							+ COLOR +" VARCHAR,"
							+ BEGIN +" VARCHAR,"
							+ END +" VARCHAR,"
							+ BRIGHTNESS +" VARCHAR,"
							+ STATUS +" VARCHAR)";
		db.execSQL(strSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops every stored entry.
		db.execSQL("DROP TABLE IF EXISTS "+ TABLENAME);
		onCreate(db);
	}
	
	

	/**
	 * 插入一个
	 */
	public void insert(ColorMode1 mode){
		
		SQLiteDatabase db = getWritableDatabase();
		
		String strSql = "INSERT INTO "+ TABLENAME +" (" + COLOR +","+ BEGIN +
						","+ END +","+ BRIGHTNESS +","+ STATUS +
						") VALUES (?,?,?,?,?)";
		// The boolean selected state is written as 1 or 0 in the status column.
		Object[] bindArgs = {mode.getColor(), mode.getBegin(), mode.getEnd(), mode.getBrightness(), (mode.isSelected() ? 1:0)};
		db.execSQL(strSql, bindArgs);
	}
	
	/**
	 * 更新一个
	 */
	public void update(ColorMode1 mode) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		String strSql = "update "+ TABLENAME +" set "+ COLOR +" = ?, "+ BEGIN +" = ?, "+ 
						END +" = ?, "+ BRIGHTNESS +" = ?, "+ STATUS +" = ? WHERE "+ ID +" = ?";
		// Bind order mirrors the SET list, with the id last for the WHERE clause.
		Object[] bindArgs = {mode.getColor(), mode.getBegin(), mode.getEnd(), 
				mode.getBrightness(), (mode.isSelected() ? 1:0), mode.getId()};
		db.execSQL(strSql, bindArgs);
	}
	
	/**
	 * 查询所有
	 */
	public List<ColorMode1> getAll(){
		SQLiteDatabase db = getReadableDatabase();
		
		String strSql = "SELECT * FROM "+ TABLENAME;
		Cursor c = db.rawQuery(strSql, null);
		// An empty table skips the loop and yields an empty list.
		c.moveToFirst();
		List<ColorMode1> modeList = new ArrayList<ColorMode1>();
		while(!c.isAfterLast()){
			ColorMode1 mode = new ColorMode1();
			modeList.add(mode);
			mode.setId(c.getInt(0));
			mode.setColor(c.getString(1));
			// begin, end and brightness are stored in text columns and converted back to int here.
			mode.setBegin(c.getInt(2));
			mode.setEnd(c.getInt(3));
			mode.setBrightness(c.getInt(4));
			// Only a stored 1 reads as selected; 0 or any other value gives false.
			mode.setSelected((c.getInt(5) == 1 ? true : false));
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
		// The String id is matched against the integer key.
		db.execSQL(strSql, new Object[] {id});
	}
	
	
}
