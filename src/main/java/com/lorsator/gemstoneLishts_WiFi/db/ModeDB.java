/*
 * Stores Mode records in a SQLite database named after its table and maps each row to a Mode
 * object; a record holds bcolor, mode, direction, name and effect values. onCreate seeds 50
 * placeholder rows. getAll returns every row in cursor order, and update rewrites one row by _id.
 * insert and delete add or remove rows.
 */
package com.lorsator.gemstoneLishts_WiFi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsator.gemstoneLishts_WiFi.bean.Mode;

import java.util.ArrayList;
import java.util.List;

public class ModeDB extends SQLiteOpenHelper {

	public static final String TABLENAME = "ModeTable";
	public static final String ID = "_id";
	public static final String BCOLOR = "bcolor";
	public static final String MODE = "mode";
	public static final String DIRECTION = "direction";
	public static final String NAME = "name";
	public static final String EFFECT = "effect";
	private static final int VERSION = 1;
	Context context;

	public ModeDB(Context context) {
        super(context, TABLENAME, null, VERSION);
        this.context = context;
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME
				+ " (" + ID + " INTEGER PRIMARY KEY,"
				+ BCOLOR + " VARCHAR,"
				+ MODE + " VARCHAR,"
				+ DIRECTION + " VARCHAR,"
				+ NAME + " VARCHAR,"
				+ EFFECT + " VARCHAR)");

		// Seeds 50 rows, which get _id 1 to 50 in a fresh table. bcolor is bound as the int
		// -16777216, and mode and direction are left NULL.
		for (int i = 0; i < 50; i++) {
			db.execSQL("INSERT INTO " + ModeDB.TABLENAME + " ("
					+ ModeDB.BCOLOR + "," + ModeDB.NAME + ","
					+ ModeDB.EFFECT + ") VALUES (?, ?, ?)",
					new Object[] { 0xff000000, "Undefined", "Undefined" });
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Recreating the table drops every saved mode and brings back the 50 seed rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		onCreate(db);
	}

	public void insert(Mode mode) {
		final SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		// No _id is given, so SQLite assigns the next row id, which is 51 right after the seed.
		sqLiteDatabase.execSQL("INSERT INTO " + ModeDB.TABLENAME + " ("
				+ ModeDB.BCOLOR + "," + ModeDB.MODE + "," + ModeDB.DIRECTION
				+ "," + ModeDB.NAME + ","
				+ ModeDB.EFFECT + ") VALUES (?,?,?,?,?)",
				new Object[] { mode.getBcolor(), mode.getMode(),
						mode.getDirection(), mode.getName(),
						mode.getEffect() });
	}

	public void update(Mode mode) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		// The last bound value feeds the WHERE on _id, so a Mode whose id is not in the table
		// changes nothing.
		sqLiteDatabase.execSQL("update " + ModeDB.TABLENAME + " set " + ModeDB.BCOLOR
				+ " = ?, " + ModeDB.MODE + " = ?, " + ModeDB.DIRECTION
				+ " = ?, " + ModeDB.NAME + " = ?, " + ModeDB.EFFECT
				+ " = ? WHERE " + ModeDB.ID + " = ?",
				new Object[] { mode.getBcolor(), mode.getMode(),
						mode.getDirection(), mode.getName(),
						mode.getEffect(), mode.getId() });
	}

	public List <Mode> getAll() {
		final SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		final Cursor modeCursor = sqLiteDatabase.rawQuery("SELECT * FROM "
				+ ModeDB.TABLENAME, null);

		// Indexes 0 to 5 follow the CREATE order. When there are no rows, the loop is skipped and
		// the list is empty.
		modeCursor.moveToFirst();
		List<Mode> modeList = new ArrayList<Mode>();
		while (!modeCursor.isAfterLast()) {
			Mode mode = new Mode();
			modeList.add(mode);
			mode.setId(modeCursor.getInt(0));
			mode.setBcolor(modeCursor.getInt(1));
			mode.setMode(modeCursor.getInt(2));
			mode.setDirection(modeCursor.getInt(3));
			mode.setName(modeCursor.getString(4));
			mode.setEffect(modeCursor.getString(5));
			modeCursor.moveToNext();
		}
		modeCursor.close();
		return modeList;
	}

	public void delete(String id) {
		final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		// The id arrives as a String and is bound as a parameter. Deleting the same id a second
		// time finds no row and leaves the table unchanged.
		sqLiteDatabase.execSQL("delete FROM " + ModeDB.TABLENAME + " WHERE "
				+ ModeDB.ID + " = ?", new Object[] { id });
	}
}
