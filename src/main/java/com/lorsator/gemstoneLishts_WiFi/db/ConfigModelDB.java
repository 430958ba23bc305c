/*
 * Keeps one configuration row in its own SQLite database, whose file name is the table name, and
 * maps that row to and from ConfigModel. onCreate builds the table and seeds a default row, so
 * getConfigModel can read a row straight away. update then rewrites that row by its _id. The
 * column order in the CREATE statement fixes the cursor indexes that getConfigModel reads.
 */
package com.lorsator.gemstoneLishts_WiFi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsator.gemstoneLishts_WiFi.bean.ConfigModel;

public class ConfigModelDB extends SQLiteOpenHelper {

	public static final String TABLENAME = "ConfigModelTable";
	public static final String ID = "_id";
	public static final String MODEL = "model";
	public static final String PIXEL = "pixel";
	public static final String RGB = "rgb";
	public static final String INTERFACE = "outputInterface";
	public static final String NAME = "name";
	public static final String PASSWORD = "password";
	private Context context;
	private static final int VERSION = 1;

	public ConfigModelDB(Context context) {
        // Passing TABLENAME as the database name gives this helper a file of its own; raising
        // VERSION makes onUpgrade run on the next open.
        super(context, TABLENAME, null, VERSION);
        this.context = context;
	}

	public void onCreate(SQLiteDatabase db) {
		// The columns are declared VARCHAR, which gives them text affinity in SQLite, so numbers
		// are stored as text and getInt converts them back when read.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME
				+ " (" + ID + " INTEGER PRIMARY KEY,"
				+ MODEL + " VARCHAR,"
				+ PIXEL + " VARCHAR,"
				+ RGB + " VARCHAR,"
				+ INTERFACE + " VARCHAR,"
				+ NAME + " VARCHAR,"
				+ PASSWORD + " VARCHAR)");
		
		// In a fresh table the seed row gets _id 1, with model, pixel, rgb and interface starting
		// at 4, 100, 0 and 0.
		db.execSQL("INSERT INTO " + ConfigModelDB.TABLENAME + " ("
				+ ConfigModelDB.MODEL + "," + ConfigModelDB.PIXEL + ","
				+ ConfigModelDB.RGB + "," + ConfigModelDB.INTERFACE + ","
				+ ConfigModelDB.NAME + ","
				+ ConfigModelDB.PASSWORD + ") VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { 4, 100, 0, 0x0, "Gemstone", "" });
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table discards any saved configuration, and onCreate then writes the seed
		// row again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		onCreate(db);
	}

	public void insert(ConfigModel mode) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		sqLiteDatabase.execSQL("INSERT INTO " + ConfigModelDB.TABLENAME + " ("
				+ ConfigModelDB.MODEL + "," + ConfigModelDB.PIXEL + ","
				+ ConfigModelDB.RGB + "," + ConfigModelDB.INTERFACE + ","
				+ ConfigModelDB.NAME + ","
				+ ConfigModelDB.PASSWORD + ") VALUES (?,?,?,?,?,?)",
				new Object[] { mode.getModel(), mode.getPixel(),
						mode.getRgb(), mode.getOutputInterface(),
						mode.getName(), mode.getPassword() });
	}

	public void update(ConfigModel mode) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		// The WHERE clause matches on _id, so a model whose id is not in the table changes no
		// rows.
		sqLiteDatabase.execSQL("update " + ConfigModelDB.TABLENAME + " set "
				+ ConfigModelDB.MODEL + " = ?, "
				+ ConfigModelDB.PIXEL + " = ?, "
				+ ConfigModelDB.RGB + " = ?, "
				+ ConfigModelDB.INTERFACE + " = ?, "
				+ ConfigModelDB.NAME + " = ?, "
				+ ConfigModelDB.PASSWORD + " = ? WHERE "
				+ ConfigModelDB.ID + " = ?",
				new Object[] { mode.getModel(), mode.getPixel(),
						mode.getRgb(), mode.getOutputInterface(),
						mode.getName(), mode.getPassword(),
						mode.getId() });
	}

	public ConfigModel getConfigModel() {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor modeCursor = sqLiteDatabase.rawQuery("SELECT * FROM "
				+ ConfigModelDB.TABLENAME, null);

		// Only the first row is read, so the cursor must hold at least one row, which the onCreate
		// seed provides. Indexes 0 to 6 follow the CREATE order.
		modeCursor.moveToFirst();
		ConfigModel mode = new ConfigModel();
		mode.setId(modeCursor.getInt(0));
		mode.setModel(modeCursor.getInt(1));
		mode.setPixel(modeCursor.getInt(2));
		mode.setRgb(modeCursor.getInt(3));
		mode.setOutputInterface(modeCursor.getInt(4));
		mode.setName(modeCursor.getString(5));
		mode.setPassword(modeCursor.getString(6));
		modeCursor.close();
		return mode;
	}

	public void delete(String id) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		sqLiteDatabase.execSQL("delete FROM " + ConfigModelDB.TABLENAME
				+ " WHERE " + ConfigModelDB.ID + " = ?", new Object[] { id });
	}
}
