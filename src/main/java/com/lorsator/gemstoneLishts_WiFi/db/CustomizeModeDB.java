/*
 * Stores CustomizeMode records in a SQLite database of its own, named after its table; each record
 * has red, green, blue, white, bcolor, mode, direction, name and effect values. onCreate seeds 100
 * placeholder rows. Callers read them through getAll or getModeById and write them back with
 * update, keyed on _id. insert and delete add or remove rows beyond the seed. The cursor indexes
 * in both readers depend on the column order in the CREATE statement.
 */
package com.lorsator.gemstoneLishts_WiFi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;

import java.util.ArrayList;
import java.util.List;

public class CustomizeModeDB extends SQLiteOpenHelper {

	public static final String TABLENAME = "CustomizeModeTable";
	public static final String ID = "_id";
	public static final String RED = "red";
	public static final String GREEN = "green";
	public static final String BLUE = "blue";
	public static final String WHITE = "white";
	public static final String BCOLOR = "bcolor";
	public static final String MODE = "mode";
	public static final String DIRECTION = "direction";
	public static final String NAME = "name";
	public static final String EFFECT = "effect";
	private Context context;
	/**
	 * VERSION is 2, so a database created at version 1 is dropped and reseeded through onUpgrade
	 * when it is next opened.
	 */
	private static final int VERSION = 2;

	public CustomizeModeDB(Context context) {
        super(context, TABLENAME, null, VERSION);
        this.context = context;
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME
				+ " (" + ID + " INTEGER PRIMARY KEY,"
				+ RED + " VARCHAR,"
				+ GREEN + " VARCHAR,"
				+ BLUE + " VARCHAR,"
				+ WHITE + " VARCHAR,"
				+ BCOLOR + " VARCHAR,"
				+ MODE + " VARCHAR,"
				+ DIRECTION + " VARCHAR,"
				+ NAME + " VARCHAR,"
				+ EFFECT + " VARCHAR)");
		
		// Seeds 100 rows, which get _id 1 to 100 in a fresh table. mode and direction are not
		// listed, so they stay NULL. The literal 0xff000000 is an int in Java and binds as
		// -16777216.
		for (int i = 0; i < 100; i++) {
			db.execSQL("INSERT INTO " + CustomizeModeDB.TABLENAME + " ("
					+ CustomizeModeDB.RED + "," + CustomizeModeDB.GREEN + ","
					+ CustomizeModeDB.BLUE + "," + CustomizeModeDB.WHITE + ","
					+ CustomizeModeDB.BCOLOR + "," + CustomizeModeDB.NAME + ","
					+ CustomizeModeDB.EFFECT + ") VALUES (?, ?, ?, ?, ?, ?, ?)",
					new Object[] { 0, 0, 0, 0, 0xff000000, "Undefined", "Undefined" });
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table loses every saved custom mode; onCreate then writes the 100
		// placeholder rows again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		onCreate(db);
	}

	public void insert(CustomizeMode mode) {
		final SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		// _id is left out, so SQLite assigns the next row id, one more than the largest present;
		// that is 101 right after the seed.
		sqLiteDatabase.execSQL("INSERT INTO " + CustomizeModeDB.TABLENAME + " ("
				+ CustomizeModeDB.RED + "," + CustomizeModeDB.GREEN + ","
				+ CustomizeModeDB.BLUE + "," + CustomizeModeDB.WHITE + ","
				+ CustomizeModeDB.BCOLOR + "," + CustomizeModeDB.MODE + ","
				+ CustomizeModeDB.DIRECTION + "," + CustomizeModeDB.NAME + ","
				+ CustomizeModeDB.EFFECT + ") VALUES (?,?,?,?,?,?,?,?,?)",
				new Object[] { mode.getRed(), mode.getGreen(),
						mode.getBlue(), mode.getWhite(), mode.getBcolor(),
						mode.getMode(), mode.getDirection(), mode.getName(), mode.getEffect() });
	}

	public void update(CustomizeMode mode) {
		final SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		// The ten bound values line up with the nine SET columns and then the _id in the WHERE
		// clause; an id with no matching row updates nothing.
		sqLiteDatabase.execSQL("update " + CustomizeModeDB.TABLENAME + " set " + CustomizeModeDB.RED
				+ " = ?, " + CustomizeModeDB.GREEN + " = ?, " + CustomizeModeDB.BLUE
				+ " = ?, " + CustomizeModeDB.WHITE + " = ?, " + CustomizeModeDB.BCOLOR
				+ " = ?, " + CustomizeModeDB.MODE + " = ?, " + CustomizeModeDB.DIRECTION
				+ " = ?, " + CustomizeModeDB.NAME + " = ?, " + CustomizeModeDB.EFFECT
				+ " = ? WHERE " + CustomizeModeDB.ID + " = ?",
				new Object[] { mode.getRed(), mode.getGreen(),
						mode.getBlue(), mode.getWhite(), mode.getBcolor(),
						mode.getMode(), mode.getDirection(), mode.getName(),
						mode.getEffect(), mode.getId() });
	}

	public List <CustomizeMode> getAll() {
		final SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		final Cursor modeCursor = sqLiteDatabase.rawQuery("SELECT * FROM "
				+ CustomizeModeDB.TABLENAME, null);

		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		modeCursor.moveToFirst();
		List<CustomizeMode> modeList = new ArrayList<CustomizeMode>();
		while (!modeCursor.isAfterLast()) {
			CustomizeMode mode = new CustomizeMode();
			// Adding the object before filling it works because the list holds the same reference
			// that the setters below fill in.
			modeList.add(mode);
			mode.setId(modeCursor.getInt(0));
			mode.setRed(modeCursor.getInt(1));
			mode.setGreen(modeCursor.getInt(2));
			mode.setBlue(modeCursor.getInt(3));
			mode.setWhite(modeCursor.getInt(4));
			mode.setBcolor(modeCursor.getInt(5));
			mode.setMode(modeCursor.getInt(6));
			mode.setDirection(modeCursor.getInt(7));
			mode.setName(modeCursor.getString(8));
			mode.setEffect(modeCursor.getString(9));

			modeCursor.moveToNext();
		}
		modeCursor.close();
		return modeList;
	}

	public CustomizeMode getModeById(int id) {
		final SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		// The id is bound as a string, and the integer key column's affinity converts it for the
		// comparison, so id 5 matches the row with _id 5.
		final Cursor modeCursor = sqLiteDatabase.rawQuery(
				"select * from " + CustomizeModeDB.TABLENAME + " where "
						+ CustomizeModeDB.ID + " = ?",
				new String[] { String.valueOf(id) });

		CustomizeMode mode = null;
		// When no row has that id, the method returns null instead of reading from an empty
		// cursor.
		if (modeCursor.getCount() != 0) {
			modeCursor.moveToFirst();
			mode = new CustomizeMode();
			mode.setId(modeCursor.getInt(0));
			mode.setRed(modeCursor.getInt(1));
			mode.setGreen(modeCursor.getInt(2));
			mode.setBlue(modeCursor.getInt(3));
			mode.setWhite(modeCursor.getInt(4));
			mode.setBcolor(modeCursor.getInt(5));
			mode.setMode(modeCursor.getInt(6));
			mode.setDirection(modeCursor.getInt(7));
			mode.setName(modeCursor.getString(8));
			mode.setEffect(modeCursor.getString(9));
		}
		modeCursor.close();
		return mode;
	}

	public void delete(String id) {
		final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		// Deleting a row frees its _id, and getModeById with that id then returns null.
		sqLiteDatabase.execSQL("delete FROM " + CustomizeModeDB.TABLENAME
				+ " WHERE " + CustomizeModeDB.ID + " = ?", new Object[] { id });
	}
}
