/*
 * Creates the single entitlements table of the version-1 SQLite database that backs the
 * entitlement store, one row per receipt ID.
 */
package com.alradex.amazon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class IapSQLiteHelper extends SQLiteOpenHelper {
	
	static final String TABLE_ENTITLEMENTS = "entitlements";
	static final String COLUMN_IS_RECEIPT_VERIFIED = "is_receipt_verified";
	static final String COLUMN_JSON_AT_PURCHASE = "json_at_purchase";
	static final String COLUMN_RECEIPT_ID = "receipt_id";
	static final String COLUMN_SKU = "sku";
	static final String COLUMN_TIMESTAMP_AT_CANCEL = "timestamp_at_cancel";
	static final String COLUMN_TIMESTAMP_AT_PURCHASE = "timestamp_at_purchase";
	static final String COLUMN_USER_ID = "user_id";
	
	private static final String DATABASE_NAME = "entitlements.db";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * receipt_id is the primary key, so a receipt has at most one row; cancellation time is the
	 * only nullable column, and the verified flag is an integer because SQLite has no boolean
	 * type.
	 */
	private static final String DATABASE_CREATE =
			"create table " + TABLE_ENTITLEMENTS + "(" +
			COLUMN_RECEIPT_ID + " text primary key not null, " +
			COLUMN_USER_ID + " text not null, " +
			COLUMN_SKU + " text not null, " +
			COLUMN_JSON_AT_PURCHASE + " text not null, " +
			COLUMN_TIMESTAMP_AT_PURCHASE + " integer not null, " +
			COLUMN_TIMESTAMP_AT_CANCEL + " integer, " +
			COLUMN_IS_RECEIPT_VERIFIED + " integer not null" +
			");";
	
	IapSQLiteHelper(Context context) {
		// A null cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only one schema version; nothing to upgrade.
	}
}
