/*
 * Stores color presets in SQLite, one row each with red, green, blue, white and brightness values.
 * The helper names its database after the table. On first creation it builds the table and seeds
 * twelve rows. An older stored version makes onUpgrade drop the table and reseed it. insert,
 * update, delete and getAll all work on that one table, and getAll maps each row into a
 * StaticColor by column position.
 */
package com.lorsator.gemstoneLishts_WiFi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorsator.gemstoneLishts_WiFi.bean.StaticColor;

import java.util.ArrayList;
import java.util.List;

public class StaticColorDB extends SQLiteOpenHelper {

	public final static String TABLENAME = "StaticColorTable1";

	public final static String ID = "_id";
	public final static String RED = "red";
	public final static String GREEN = "green";
	public final static String BLUE = "blue";
	public final static String WHITE = "white";
	public final static String BRIGHTNESS = "brightness";

	private Context context;

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which throws away
	 * every stored row and restores the twelve seed rows.
	 */
	private final static int VERSION = 3;

	public StaticColorDB(Context context) {
		super(context, TABLENAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " (" + ID
				+ " INTEGER PRIMARY KEY," + RED + " VARCHAR," + GREEN
				+ " VARCHAR," + BLUE + " VARCHAR," + WHITE + " VARCHAR,"
				+ BRIGHTNESS + " VARCHAR)";
		db.execSQL(sql);

		// Each pass inserts one row and INTEGER PRIMARY KEY takes the next rowid, so a fresh table
		// gets ids 1 to 12: id 1 is (255,0,0,0,255), id 7 has all five values 255, and ids 8 to 12
		// hold -1 in the four color columns with brightness 255.
		for (int i = 0; i < 12; i++) {
			if (i == 0) {
				sql = "INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN
						+ "," + BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (255, 0, 0, 0, 255" + ")";
				Log.d("www", "onCreate: " + sql);
				db.execSQL("INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN
						+ "," + BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (255, 0, 0, 0, 255" + ")");
			} else if (i == 1) {
				db.execSQL("INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN
						+ "," + BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (0, 255, 0, 0, 255" + ")");
			} else if (i == 2) {
				db.execSQL("INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN
						+ "," + BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (0, 0, 255, 0, 255" + ")");
			} else if (i == 3) {
				db.execSQL("INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN
						+ "," + BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (255, 255, 0, 0, 255" + ")");
			} else if (i == 4) {
				db.execSQL("INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN
						+ "," + BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (0, 255, 255, 0, 255" + ")");
			} else if (i == 5) {
				db.execSQL("INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN
						+ "," + BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (255, 0, 255, 0, 255" + ")");
			} else if (i == 6) {
				db.execSQL("INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN
						+ "," + BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (255, 255, 255, 255, 255" + ")");
			} else {
				db.execSQL("INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN
						+ "," + BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (-1, -1, -1, -1, 255" + ")");
			}
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("TAG", "onUpgrade=正在升级");
		// The drop must come first because onCreate uses CREATE TABLE IF NOT EXISTS; without it
		// the old rows would stay and twelve more seeds would be added.
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		onCreate(db);
	}

	public void insert(StaticColor sc) {
		getWritableDatabase().execSQL(
				"INSERT INTO " + TABLENAME + " (" + RED + "," + GREEN + ","
						+ BLUE + "," + WHITE + "," + BRIGHTNESS
						+ ") VALUES (?,?,?,?,?)",
				new Object[] { sc.getRed(), sc.getGreen(), sc.getBlue(),
						sc.getWhite(), sc.getBrightness() });
	}

	public void update(StaticColor sc) {
		// Rewrites all five values of the row whose id equals sc.getId(); if no row has that id,
		// nothing changes.
		getWritableDatabase().execSQL(
				"update " + TABLENAME + " set red = ?, green = ?, blue = ?, white = ?, brightness = ?" + " WHERE " + ID
						+ " = ?",
				new Object[] {sc.getRed(), sc.getGreen(), sc.getBlue(), sc.getWhite(),  sc.getBrightness(),
						sc.getId()});
	}


	public List<StaticColor> getAll() {
		String sql = "SELECT * FROM " + TABLENAME;
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		List<StaticColor> scl = new ArrayList<StaticColor>();
		while (!cursor.isAfterLast()) {
			StaticColor sc = new StaticColor();
			scl.add(sc);
			// Columns are read by index, which matches SELECT * only while the table keeps the
			// order _id, red, green, blue, white, brightness.
			sc.setId(cursor.getInt(0));
			sc.setRed(cursor.getInt(1));
			sc.setGreen(cursor.getInt(2));
			sc.setBlue(cursor.getInt(3));
			sc.setWhite(cursor.getInt(4));
			sc.setBrightness(cursor.getInt(5));
			cursor.moveToNext();
		}
		cursor.close();
		return scl;
	}

	public void delete(String id) {
		String sql = "delete FROM " + TABLENAME + " WHERE " + ID
				+ " = ?";
		getWritableDatabase().execSQL(sql, new Object[] { id });

	}


}
