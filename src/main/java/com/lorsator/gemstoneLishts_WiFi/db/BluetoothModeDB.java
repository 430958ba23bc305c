/*
 * Stores per-device Bluetooth records (a name, an address and two password strings) in one SQLite
 * table and maps rows to and from BluetoothMode beans. The SQLiteOpenHelper base runs onCreate the
 * first time the database is opened, and every helper method opens the database on demand. The
 * read methods take columns by position, so they depend on the column order fixed in onCreate.
 */
package com.lorsator.gemstoneLishts_WiFi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsator.gemstoneLishts_WiFi.bean.BluetoothMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义蓝牙模式数据库
 *
 */
public class BluetoothModeDB extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	public static final String TABLENAME = "BluetoothModeTable";
	public static final String ID = "_id";
	public static final String NAME = "name";// 蓝牙名字
	public static final String ADDRESS = "address";// 蓝牙地址
	public static final String PASSWORD1 = "password1"; //密码1
	public static final String PASSWORD2 = "password2"; // 密码2


	private Context context;

	public BluetoothModeDB(Context context) {
		// TABLENAME doubles as the database file name, so the file and its only table share one
		// name; raising VERSION is what triggers onUpgrade.
		super(context, TABLENAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order (_id, name, address, password1, password2) must match the positional reads
		// at indices 0 to 4 in getAll and getModeByAddress.
		String strSql = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
				+ ID + " INTEGER PRIMARY KEY," + NAME + " VARCHAR," + ADDRESS
				+ " VARCHAR," + PASSWORD1 + " VARCHAR," + PASSWORD2
				+ " VARCHAR)";
		db.execSQL(strSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every saved row instead of migrating it, then rebuilds the empty
		// table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		onCreate(db);
	}

	/**
	 * 插入一个
	 */
	public void insert(BluetoothMode mode) {

		SQLiteDatabase db = this.getWritableDatabase();

		// _id is omitted, so SQLite assigns the next rowid: with largest existing id 4, the new
		// row gets 5.
		String strSql = "INSERT INTO " + TABLENAME + " (" + NAME + "," + ADDRESS
				+ "," + PASSWORD1 + "," + PASSWORD2 + ") VALUES (?,?,?,?)";
		Object[] bindArgs = { mode.getName(), mode.getAddress(),
				mode.getPassword1(), mode.getPassword2() };
		db.execSQL(strSql, bindArgs);
	}

	/**
	 * 更新一个
	 */
	public void update(BluetoothMode mode) {
		SQLiteDatabase db = this.getWritableDatabase();

		String strSql = " update " + TABLENAME + " set " + NAME + " = ?, "
				+ ADDRESS + " = ?, " + PASSWORD1 + " = ?, " + PASSWORD2 + " = ?"
				+ " WHERE " + ID + " = ?";
		// The id is bound last to fill the WHERE placeholder; an id that matches no row changes
		// nothing and raises no error.
		Object[] bindArgs = { mode.getName(), mode.getAddress(),
				mode.getPassword1(), mode.getPassword2(), mode.getId() };
		db.execSQL(strSql, bindArgs);
	}

	/**
	 * 查询所有
	 */
	public List<BluetoothMode> getAll() {
		SQLiteDatabase db = this.getReadableDatabase();

		String strSql = "SELECT * FROM " + TABLENAME;
		Cursor c = db.rawQuery(strSql, null);
		// On an empty table moveToFirst leaves the cursor past the end, so the loop never runs and
		// an empty list is returned.
		c.moveToFirst();
		List<BluetoothMode> modeList = new ArrayList<BluetoothMode>();
		while (!c.isAfterLast()) {
			BluetoothMode mode = new BluetoothMode();
			modeList.add(mode);
			mode.setId(c.getInt(0));
			mode.setName(c.getString(1));
			mode.setAddress(c.getString(2));
			mode.setPassword1(c.getString(3));
			mode.setPassword2(c.getString(4));
			c.moveToNext();
		}
		c.close();
		return modeList;
	}

	/**
	 * 根据地址查找
	 */
	public BluetoothMode getModeByAddress(String address) {
		SQLiteDatabase db = this.getReadableDatabase();

		String strSql = "select * from BluetoothModeTable where " + ADDRESS + " = ?";
		Cursor c = db.rawQuery(strSql, new String[] { address });
		BluetoothMode mode = null;
		// When several rows share the address only the first is read; when none match, null is
		// returned.
		if (c.getCount() != 0) {
			c.moveToFirst();
			mode = new BluetoothMode();
			mode.setId(c.getInt(0));
			mode.setName(c.getString(1));
			mode.setAddress(c.getString(2));
			mode.setPassword1(c.getString(3));
			mode.setPassword2(c.getString(4));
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
		// The id arrives as a String; the integer affinity of _id lets a value such as "5" still
		// match row 5.
		db.execSQL(strSql, new Object[] { id });
	}

}
