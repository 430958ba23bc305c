/*
 * Persists DIYMode records in a SQLite database named after its table; each record is a step
 * value, nine groups of gt, ht and color values, and a name. onCreate seeds 50 rows. After that
 * the class only reads them through getMode or getAll and rewrites them with update, since it has
 * no insert or delete of its own. Every read depends on the column order fixed in the CREATE
 * statement, where each group's gt, ht and color sit next to each other.
 */
package com.lorsator.gemstoneLishts_WiFi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsator.gemstoneLishts_WiFi.bean.DIYMode;

import java.util.ArrayList;
import java.util.List;

public class DIYModeDB extends SQLiteOpenHelper {

	public static final String TABLENAME = "DIYModeTable";
	public static final String ID = "_id";
	public static final String STEP = "step";
	public static final String GT1 = "gt1";
	public static final String GT2 = "gt2";
	public static final String GT3 = "gt3";
	public static final String GT4 = "gt4";
	public static final String GT5 = "gt5";
	public static final String GT6 = "gt6";
	public static final String GT7 = "gt7";
	public static final String GT8 = "gt8";
	public static final String GT9 = "gt9";
	public static final String HT1 = "ht1";
	public static final String HT2 = "ht2";
	public static final String HT3 = "ht3";
	public static final String HT4 = "ht4";
	public static final String HT5 = "ht5";
	public static final String HT6 = "ht6";
	public static final String HT7 = "ht7";
	public static final String HT8 = "ht8";
	public static final String HT9 = "ht9";
	public static final String COLOR1 = "color1";
	public static final String COLOR2 = "color2";
	public static final String COLOR3 = "color3";
	public static final String COLOR4 = "color4";
	public static final String COLOR5 = "color5";
	public static final String COLOR6 = "color6";
	public static final String COLOR7 = "color7";
	public static final String COLOR8 = "color8";
	public static final String COLOR9 = "color9";
	public static final String NAME = "name";
	/**
	 * Raising VERSION makes onUpgrade drop the table, which wipes every edited DIY mode and
	 * reseeds the defaults.
	 */
	private static final int VERSION = 1;
	Context context;

	public DIYModeDB(Context context) {
		super(context, TABLENAME, null, VERSION);
		this.context = context;
	}

	public void onCreate(SQLiteDatabase db) {
		// After _id at index 0 and step at 1, group k (for k from 1 to 9) lands with gt at index
		// 3k-1, ht at 3k and color at 3k+1. For k = 4 that is 11, 12 and 13, and name ends up at
		// index 29.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME
				+ " (" + ID + " INTEGER PRIMARY KEY,"
				+ STEP + " VARCHAR,"
				+ GT1 + " VARCHAR,"
				+ HT1 + " VARCHAR,"
				+ COLOR1 + " VARCHAR,"
				+ GT2 + " VARCHAR,"
				+ HT2 + " VARCHAR,"
				+ COLOR2 + " VARCHAR,"
				+ GT3 + " VARCHAR,"
				+ HT3 + " VARCHAR,"
				+ COLOR3 + " VARCHAR,"
				+ GT4 + " VARCHAR,"
				+ HT4 + " VARCHAR,"
				+ COLOR4 + " VARCHAR,"
				+ GT5 + " VARCHAR,"
				+ HT5 + " VARCHAR,"
				+ COLOR5 + " VARCHAR,"
				+ GT6 + " VARCHAR,"
				+ HT6 + " VARCHAR,"
				+ COLOR6 + " VARCHAR,"
				+ GT7 + " VARCHAR,"
				+ HT7 + " VARCHAR,"
				+ COLOR7 + " VARCHAR,"
				+ GT8 + " VARCHAR,"
				+ HT8 + " VARCHAR,"
				+ COLOR8 + " VARCHAR,"
				+ GT9 + " VARCHAR,"
				+ HT9 + " VARCHAR,"
				+ COLOR9 + " VARCHAR,"
				+ NAME + " VARCHAR)");

		// i runs from 1 to 50, so a fresh table gets _id 1 to 50, and the row with _id i carries
		// that same i after the fixed name prefix.
		for (int i = 1; i < 51; i++) {
			// The INSERT lists every gt column, then every ht, then every color, unlike the table
			// layout, and values bind in this listed order. The values are step 9, nine gt values
			// of 0, nine ht values of 10, nine colors of 0xff000000 (the int -16777216) and the
			// name: 29 placeholders in all.
			db.execSQL("INSERT INTO " + DIYModeDB.TABLENAME + " ("
					+ DIYModeDB.STEP + "," + DIYModeDB.GT1 + "," + DIYModeDB.GT2 + "," + DIYModeDB.GT3 + "," + DIYModeDB.GT4 + "," + DIYModeDB.GT5
					+ "," + DIYModeDB.GT6 + "," + DIYModeDB.GT7 + "," + DIYModeDB.GT8 + "," + DIYModeDB.GT9 + "," + DIYModeDB.HT1 + "," + DIYModeDB.HT2
					+ "," + DIYModeDB.HT3 + "," + DIYModeDB.HT4 + "," + DIYModeDB.HT5 + "," + DIYModeDB.HT6 + "," + DIYModeDB.HT7 + "," + DIYModeDB.HT8
					+ "," + DIYModeDB.HT9 + "," + DIYModeDB.COLOR1 + "," + DIYModeDB.COLOR2 + "," + DIYModeDB.COLOR3 + "," + DIYModeDB.COLOR4 + ","
					+ DIYModeDB.COLOR5 + "," + DIYModeDB.COLOR6 + "," + DIYModeDB.COLOR7 + "," + DIYModeDB.COLOR8 + "," + DIYModeDB.COLOR9 + "," + DIYModeDB.NAME
					+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { 9, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							10, 10, 10, 10, 10, 10, 10, 10, 10,
							0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000,
							"DIY MODE    " + i });
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and rebuilds the table, so all 50 rows return to their seeded values and names.
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		onCreate(db);
	}

	public void update(DIYMode mode) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		// Sets step and the 27 group columns but not name, so names keep their seeded text. Values
		// follow each group's interleaved gt, ht, color order, and the 29th bound value is the _id
		// for the WHERE clause.
		sqLiteDatabase.execSQL("update " + DIYModeDB.TABLENAME + " set " + DIYModeDB.STEP
				+ " = ?, " + DIYModeDB.GT1 + " = ?, " + DIYModeDB.HT1 + " = ?, "
				+ DIYModeDB.COLOR1 + " = ?, " + DIYModeDB.GT2 + " = ?, " + DIYModeDB.HT2
				+ " = ?, " + DIYModeDB.COLOR2 + " = ?, " + DIYModeDB.GT3 + " = ?, "
				+ DIYModeDB.HT3 + " = ?, " + DIYModeDB.COLOR3 + " = ?, " + DIYModeDB.GT4
				+ " = ?, " + DIYModeDB.HT4 + " = ?, " + DIYModeDB.COLOR4 + " = ?, "
				+ DIYModeDB.GT5 + " = ?, " + DIYModeDB.HT5 + " = ?, " + DIYModeDB.COLOR5
				+ " = ?, " + DIYModeDB.GT6 + " = ?, " + DIYModeDB.HT6 + " = ?, "
				+ DIYModeDB.COLOR6 + " = ?, " + DIYModeDB.GT7 + " = ?, " + DIYModeDB.HT7
				+ " = ?, " + DIYModeDB.COLOR7 + " = ?, " + DIYModeDB.GT8 + " = ?, "
				+ DIYModeDB.HT8 + " = ?, " + DIYModeDB.COLOR8 + " = ?, " + DIYModeDB.GT9
				+ " = ?, " + DIYModeDB.HT9 + " = ?, " + DIYModeDB.COLOR9 + " = ? "
				+ " WHERE " + DIYModeDB.ID + " = ?",
				new Object[] { mode.getStep(), mode.getGt1(),
						mode.getHt1(), mode.getColor1(),
						mode.getGt2(), mode.getHt2(), mode.getColor2(),
						mode.getGt3(), mode.getHt3(), mode.getColor3(),
						mode.getGt4(), mode.getHt4(), mode.getColor4(),
						mode.getGt5(), mode.getHt5(), mode.getColor5(),
						mode.getGt6(), mode.getHt6(), mode.getColor6(),
						mode.getGt7(), mode.getHt7(), mode.getColor7(),
						mode.getGt8(), mode.getHt8(), mode.getColor8(),
						mode.getGt9(), mode.getHt9(), mode.getColor9(),
						mode.getId() });
	}

	public DIYMode getMode(int modeId) {
		final SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		// modeId is an int joined straight into the SQL text, so the clause compares against its
		// decimal form; modeId 7 gives _id = 7.
		final Cursor modeCursor = sqLiteDatabase.rawQuery("SELECT * FROM "
				+ DIYModeDB.TABLENAME + " WHERE " + DIYModeDB.ID + " = " + modeId,
				null);

		// When no row matches, moveToFirst fails and isAfterLast is true, so the method skips the
		// mapping and returns null.
		modeCursor.moveToFirst();
		DIYMode mode = null;
		if (!modeCursor.isAfterLast()) {
			mode = new DIYMode();
			// Reads use the CREATE-order indexes, not the INSERT order, so group 1 comes from
			// indexes 2, 3 and 4.
			mode.setId(modeCursor.getInt(0));
			mode.setStep(modeCursor.getInt(1));
			mode.setGt1(modeCursor.getInt(2));
			mode.setHt1(modeCursor.getInt(3));
			mode.setColor1(modeCursor.getInt(4));
			mode.setGt2(modeCursor.getInt(5));
			mode.setHt2(modeCursor.getInt(6));
			mode.setColor2(modeCursor.getInt(7));
			mode.setGt3(modeCursor.getInt(8));
			mode.setHt3(modeCursor.getInt(9));
			mode.setColor3(modeCursor.getInt(10));
			mode.setGt4(modeCursor.getInt(11));
			mode.setHt4(modeCursor.getInt(12));
			mode.setColor4(modeCursor.getInt(13));
			mode.setGt5(modeCursor.getInt(14));
			mode.setHt5(modeCursor.getInt(15));
			mode.setColor5(modeCursor.getInt(16));
			mode.setGt6(modeCursor.getInt(17));
			mode.setHt6(modeCursor.getInt(18));
			mode.setColor6(modeCursor.getInt(19));
			mode.setGt7(modeCursor.getInt(20));
			mode.setHt7(modeCursor.getInt(21));
			mode.setColor7(modeCursor.getInt(22));
			mode.setGt8(modeCursor.getInt(23));
			mode.setHt8(modeCursor.getInt(24));
			mode.setColor8(modeCursor.getInt(25));
			mode.setGt9(modeCursor.getInt(26));
			mode.setHt9(modeCursor.getInt(27));
			mode.setColor9(modeCursor.getInt(28));
			mode.setName(modeCursor.getString(29));
		}
		modeCursor.close();
		return mode;
	}

	public List <DIYMode> getAll() {
		final SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		final Cursor modeCursor = sqLiteDatabase.rawQuery("SELECT * FROM "
				+ DIYModeDB.TABLENAME, null);

		// An empty table yields an empty list, since isAfterLast is true straight after a failed
		// moveToFirst.
		modeCursor.moveToFirst();
		List<DIYMode> modeList = new ArrayList<DIYMode>();
		while (!modeCursor.isAfterLast()) {
			// Each row maps with the same indexes as getMode. Any column reorder in onCreate must
			// be matched here, in getMode and in update.
			DIYMode mode = new DIYMode();
			modeList.add(mode);
			mode.setId(modeCursor.getInt(0));
			mode.setStep(modeCursor.getInt(1));
			mode.setGt1(modeCursor.getInt(2));
			mode.setHt1(modeCursor.getInt(3));
			mode.setColor1(modeCursor.getInt(4));
			mode.setGt2(modeCursor.getInt(5));
			mode.setHt2(modeCursor.getInt(6));
			mode.setColor2(modeCursor.getInt(7));
			mode.setGt3(modeCursor.getInt(8));
			mode.setHt3(modeCursor.getInt(9));
			mode.setColor3(modeCursor.getInt(10));
			mode.setGt4(modeCursor.getInt(11));
			mode.setHt4(modeCursor.getInt(12));
			mode.setColor4(modeCursor.getInt(13));
			mode.setGt5(modeCursor.getInt(14));
			mode.setHt5(modeCursor.getInt(15));
			mode.setColor5(modeCursor.getInt(16));
			mode.setGt6(modeCursor.getInt(17));
			mode.setHt6(modeCursor.getInt(18));
			mode.setColor6(modeCursor.getInt(19));
			mode.setGt7(modeCursor.getInt(20));
			mode.setHt7(modeCursor.getInt(21));
			mode.setColor7(modeCursor.getInt(22));
			mode.setGt8(modeCursor.getInt(23));
			mode.setHt8(modeCursor.getInt(24));
			mode.setColor8(modeCursor.getInt(25));
			mode.setGt9(modeCursor.getInt(26));
			mode.setHt9(modeCursor.getInt(27));
			mode.setColor9(modeCursor.getInt(28));
			mode.setName(modeCursor.getString(29));

			modeCursor.moveToNext();
		}
		modeCursor.close();
		return modeList;
	}
}
