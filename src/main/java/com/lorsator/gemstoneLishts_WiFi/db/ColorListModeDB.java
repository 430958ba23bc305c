/*
 * Saves named colour lists, each held as a single colors string, in one SQLite table and maps rows
 * to ColorListMode beans. The table is created when the database is first opened, and each method
 * opens the database on demand. Rows are read by column position, and getMaxId reports the largest
 * id in use, which is the id an insert just assigned when the last id has not been deleted.
 */
package com.lorsator.gemstoneLishts_WiFi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 颜色列表模式数据库
 *
 */
public class ColorListModeDB extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	public static final String TABLENAME = "ColorListModeTable";
	public static final String ID = "_id";
	public static final String NAME = "name";// 名字
	public static final String COLORS = "colors";

	private Context context;

	public ColorListModeDB(Context context) {
		// The table name is also the database file name; bumping VERSION runs onUpgrade.
		super(context, TABLENAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// getAll and getModeById read index 0 as _id, 1 as name and 2 as colors, so this order
		// must stay.
		String strSql = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
				+ ID + " INTEGER PRIMARY KEY," + NAME + " VARCHAR," + COLORS
				+ " VARCHAR)";
		db.execSQL(strSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops all stored lists.
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		onCreate(db);
	}

	/**
	 * 插入一个
	 */
	public void insert(ColorListMode mode) {

		SQLiteDatabase db = this.getWritableDatabase();

		// _id is left to SQLite, which gives the new row one more than the current largest id.
		String strSql = "INSERT INTO " + TABLENAME + " (" + NAME + "," +COLORS + ") VALUES (?,?)";
		Object[] bindArgs = { mode.getName(), mode.getColors() };
		db.execSQL(strSql, bindArgs);
	}

	/**
	 * 更新一个
	 */
	public void update(ColorListMode mode) {
		SQLiteDatabase db = this.getWritableDatabase();

		String strSql = " update " + TABLENAME + " set " + NAME + " = ?, " + COLORS + " = ?"
				+ " WHERE " + ID + " = ?";
		// The id is bound last to match the WHERE placeholder.
		Object[] bindArgs = { mode.getName(), mode.getColors(), mode.getId() };
		db.execSQL(strSql, bindArgs);
	}

	/**
	 * 查询所有
	 */
	public List<ColorListMode> getAll() {
		SQLiteDatabase db = this.getReadableDatabase();

		String strSql = "SELECT * FROM " + TABLENAME;
		Cursor c = db.rawQuery(strSql, null);
		// An empty table leaves the cursor after the last row, so the loop is skipped and an empty
		// list results.
		c.moveToFirst();
		List<ColorListMode> modeList = new ArrayList<ColorListMode>();
		while (!c.isAfterLast()) {
			ColorListMode mode = new ColorListMode();
			modeList.add(mode);
			mode.setId(c.getInt(0));
			mode.setName(c.getString(1));
			mode.setColors(c.getString(2));
			c.moveToNext();
		}
		c.close();
		return modeList;
	}

	/**
	 * 根据id查找
	 */
	public ColorListMode getModeById(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		String strSql = "select * from ColorListModeTable where " + ID + " = ?";
		Cursor c = db.rawQuery(strSql, new String[] {String.valueOf(id) });
		ColorListMode mode=null;
		// Returns null when no row has this id.
		if (c.getCount() != 0) {
			c.moveToFirst();
			mode = new ColorListMode();
			mode.setId(c.getInt(0));
			mode.setName(c.getString(1));
			mode.setColors(c.getString(2));
		}
		c.close();
		return mode;
	}

	/**
	 * 删除一个
	 */
	public void delete(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String strSql = "delete FROM " + TABLENAME + " WHERE _id = ?";
		db.execSQL(strSql, new Object[] { id });
	}
	/**
	 * 删除所有
	 */
	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Without AUTOINCREMENT, ids start over after this: the next insert into the emptied table
		// gets _id 1.
		String strSql = "delete FROM " + TABLENAME ;
		db.execSQL(strSql);
	}

	/**
	 * get max id
	 */
	public int getMaxId(){
		// max() always yields exactly one row, holding NULL when the table is empty; with ids 1, 2
		// and 7 it gives 7.
		String strSql = "select max(_id) AS maxId from " + TABLENAME;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor mCursor = db.rawQuery(strSql, null);
		mCursor.moveToFirst();
		int  maxId = mCursor.getInt(0);
		mCursor.close();
		return maxId;
	}

}
