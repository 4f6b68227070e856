/*
 * Stores the app's purchase entitlements in one SQLite table, opened through IapSQLiteHelper, and
 * maps table rows to IapManager.EntitlementRecord objects. open must be called before anything
 * else. While the database field is null, before open or after close, each method logs and then
 * returns false or null or does nothing. Queries select rows by receipt id, or by user id with a
 * SKU or with the verified flag. A row whose cancel timestamp is above zero is never overwritten
 * by insertOrUpdateEntitlementRecord, although cancelEntitlement and resolveVerification still
 * update it.
 */
package com.alradex.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * DataSource for persistent storage of Amazon IAP Entitlements state for this app, using a local
 * database.
 */
class IapEntitlementsDataSource {

    /**
     * Used as the projection for every query. cursorToEntitlementRecord looks columns up by name,
     * so the order of this list does not matter, but a column left out of it could not be read.
     */
    private final String[] allColumns = {
            IapSQLiteHelper.COLUMN_USER_ID,
            IapSQLiteHelper.COLUMN_RECEIPT_ID,
            IapSQLiteHelper.COLUMN_SKU,
            IapSQLiteHelper.COLUMN_JSON_AT_PURCHASE,
            IapSQLiteHelper.COLUMN_TIMESTAMP_AT_PURCHASE,
            IapSQLiteHelper.COLUMN_TIMESTAMP_AT_CANCEL,
            IapSQLiteHelper.COLUMN_IS_RECEIPT_VERIFIED};

    private static final String TAG = "Telltale";

    /**
     * Null until open and again after close; every method checks it before it touches the table.
     */
    private SQLiteDatabase database;

    private final IapSQLiteHelper dbHelper;

    IapEntitlementsDataSource(Context context) {
        dbHelper = new IapSQLiteHelper(context);
    }

    /**
     * Reads the row the cursor is currently on, so the caller must first move the cursor onto a
     * row. The verified flag is stored as an integer, and any nonzero value reads as true: 1 gives
     * true and 0 gives false.
     */
    private IapManager.EntitlementRecord cursorToEntitlementRecord(Cursor cursor) {
        int i = cursor.getColumnIndex(IapSQLiteHelper.COLUMN_USER_ID);
        String userId = cursor.getString(i);
        i = cursor.getColumnIndex(IapSQLiteHelper.COLUMN_RECEIPT_ID);
        String receiptId = cursor.getString(i);
        i = cursor.getColumnIndex(IapSQLiteHelper.COLUMN_SKU);
        String sku = cursor.getString(i);
        i = cursor.getColumnIndex(IapSQLiteHelper.COLUMN_JSON_AT_PURCHASE);
        String jsonAtPurchase = cursor.getString(i);
        i = cursor.getColumnIndex(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_PURCHASE);
        long timestampAtPurchase = cursor.getLong(i);
        i = cursor.getColumnIndex(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_CANCEL);
        long timestampAtCancel = cursor.getLong(i);
        i = cursor.getColumnIndex(IapSQLiteHelper.COLUMN_IS_RECEIPT_VERIFIED);
        boolean isReceiptVerified = cursor.getInt(i) != 0;

        return new IapManager.EntitlementRecord(
                userId, receiptId, sku, jsonAtPurchase,
                timestampAtPurchase, timestampAtCancel, isReceiptVerified);
    }

    /**
     * Sets the cancel timestamp on every row with this receipt id and inserts nothing. It returns
     * true only when at least one row changed, so an unknown receipt id gives false.
     */
    boolean cancelEntitlement(String receiptId, long timestampAtCancel) {
        Log.v(TAG, "IapEntitlementsDataSource.cancelEntitlement: receiptId \"" + receiptId
                + "\", timestampAtCancel " + timestampAtCancel);
        boolean result = false;
        if (database == null) {
            Log.v(TAG, "IapEntitlementsDataSource.cancelEntitlement: database not open");
        } else {
            ContentValues updateValues = new ContentValues();
            updateValues.put(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_CANCEL, timestampAtCancel);
            // The receipt id is passed as a bound argument rather than concatenated into the where
            // clause.
            int count = database.update(
                    IapSQLiteHelper.TABLE_ENTITLEMENTS, updateValues,
                    IapSQLiteHelper.COLUMN_RECEIPT_ID + " = ?", new String[]{receiptId});
            Log.v(TAG, "IapEntitlementsDataSource.cancelEntitlement: updated " + count);
            result = count > 0;
        }
        return result;
    }

    /**
     * After the helper is closed, the field is cleared so that later calls take the "not open"
     * branch until open runs again.
     */
    void close() {
        dbHelper.close();
        database = null;
    }

    /**
     * Calls the callback synchronously, once per unverified row of the user, with the newest
     * purchase first, while the cursor is still open. When nothing matches, moveToFirst leaves the
     * cursor after the last row and the callback is never called.
     */
    void forEachUnverifiedReceipt(
            String userId,
            IapManager.EntitlementRecord.Callback callback)
    {
        if (database == null) {
            Log.v(TAG, "IapEntitlementsDataSource.forEachUnverifiedReceipt: database not open");
        } else {
            // this user's records whose receipt is not yet verified
            String table = IapSQLiteHelper.TABLE_ENTITLEMENTS;
            String[] columns = allColumns;
            String selection = IapSQLiteHelper.COLUMN_USER_ID + " = ?"
                    + " and " + IapSQLiteHelper.COLUMN_IS_RECEIPT_VERIFIED + " = 0";
            String[] selectionArgs = new String[]{ userId };
            String groupBy = null;
            String having = null;
            // newest purchases first
            String orderBy = IapSQLiteHelper.COLUMN_TIMESTAMP_AT_PURCHASE + " desc ";
            Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                IapManager.EntitlementRecord record = cursorToEntitlementRecord(cursor);
                callback.processRecord(record);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Returns the first matching row, or null when there is no match or the database is not open.
     */
    IapManager.EntitlementRecord getEntitlementRecordByReceiptId(String receiptId) {
        Log.v(TAG, "IapEntitlementsDataSource.getEntitlementRecordByReceiptId: receiptId \""
                + receiptId + "\"");
        IapManager.EntitlementRecord record = null;
        if (database == null) {
            Log.v(TAG, "IapEntitlementsDataSource.getEntitlementRecordByReceiptId: database not open");
        } else {
            String tableName = IapSQLiteHelper.TABLE_ENTITLEMENTS;
            String whereClause = IapSQLiteHelper.COLUMN_RECEIPT_ID + "= ?";
            String[] selectionArgs = new String[]{receiptId};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            Cursor cursor = database.query(tableName, allColumns, whereClause, selectionArgs, groupBy, having, orderBy);
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                Log.v(TAG, "IapEntitlementsDataSource.getEntitlementRecordByReceiptId: no record found");
            } else {
                record = cursorToEntitlementRecord(cursor);
                Log.v(TAG, "IapEntitlementsDataSource.getEntitlementRecordByReceiptId: record found");
            }
            cursor.close();
        }
        return record;
    }

    /**
     * Because rows are sorted by purchase timestamp in descending order, the first row is the
     * latest one. For example, for rows stamped 100 and 250 under the same user and SKU, the row
     * stamped 250 is returned. When two rows share the same timestamp, the query does not fix
     * which one comes first.
     */
    final IapManager.EntitlementRecord getLatestEntitlementRecordBySku(
            String userId,
            String sku)
    {
        Log.v(TAG, "IapEntitlementsDataSource.getLatestEntitlementRecordBySku: userId \""
                + userId + "\"; sku \"" + sku + "\"");
        IapManager.EntitlementRecord record = null;
        if (database == null) {
            Log.v(TAG, "IapEntitlementsDataSource.getLatestEntitlementRecordBySku: database not open");
        } else {
            String table = IapSQLiteHelper.TABLE_ENTITLEMENTS;
            String[] columns = allColumns;
            String selection = IapSQLiteHelper.COLUMN_USER_ID + " = ?"
                    + " and " + IapSQLiteHelper.COLUMN_SKU + " = ?";
            String[] selectionArgs = new String[]{userId, sku};
            String groupBy = null;
            String having = null;
            String orderBy = IapSQLiteHelper.COLUMN_TIMESTAMP_AT_PURCHASE + " desc ";
            Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                Log.v(TAG, "IapEntitlementsDataSource.getLatestEntitlementRecordBySku: no record found");
            } else {
                Log.v(TAG, "IapEntitlementsDataSource.getLatestEntitlementRecordBySku: "
                        + cursor.getCount() + " record(s) found");
                record = cursorToEntitlementRecord(cursor);
            }
            cursor.close();
        }
        return record;
    }

    /**
     * Does nothing when a row with this receipt id already has a cancel timestamp above zero.
     * Otherwise it writes the full record, and if the table's constraints report a conflict, the
     * old row is deleted and the new one inserted in its place.
     */
    void insertOrUpdateEntitlementRecord(
            String userId, String receiptId, String sku,
            String jsonAtPurchase, long timestampAtPurchase, long timestampAtCancel,
            boolean isReceiptVerified)
    {
        Log.v(TAG, "IapEntitlementsDataSource.insertOrUpdateEntitlementRecord: receiptId \""
                + receiptId + "\"; userId \"" + userId + "\"");
        if (database == null) {
            Log.v(TAG, "IapEntitlementsDataSource.insertOrUpdateEntitlementRecord: database not open");
        } else {
            // a cancelled record is final and is not overwritten
            String tableName = IapSQLiteHelper.TABLE_ENTITLEMENTS;
            String[] columns = allColumns;
            String selection = IapSQLiteHelper.COLUMN_RECEIPT_ID + " = ?"
                    + " and " + IapSQLiteHelper.COLUMN_TIMESTAMP_AT_CANCEL + " > 0";
            String[] selectionArgs = new String[]{ receiptId };
            String groupBy = null;
            String having = null;
            String orderBy = null;

            // Only the row count of this query is used; the cursor is closed before any write.
            Cursor cursor = database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
            int count = cursor.getCount();
            cursor.close();
            // Keeps a cancellation final. For example, if the stored row was cancelled at 500, a
            // later call that carries cancel timestamp 0 for the same receipt is ignored and the
            // row stays cancelled.
            if (count > 0) {
                Log.v(TAG, "IapEntitlementsDataSource.insertOrUpdateEntitlementRecord: record already in final state");
            } else {
                ContentValues values = new ContentValues();
                values.put(IapSQLiteHelper.COLUMN_USER_ID, userId);
                values.put(IapSQLiteHelper.COLUMN_RECEIPT_ID, receiptId);
                values.put(IapSQLiteHelper.COLUMN_SKU, sku);
                values.put(IapSQLiteHelper.COLUMN_JSON_AT_PURCHASE, jsonAtPurchase);
                values.put(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_PURCHASE, timestampAtPurchase);
                values.put(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_CANCEL, timestampAtCancel);
                values.put(IapSQLiteHelper.COLUMN_IS_RECEIPT_VERIFIED, isReceiptVerified);
                database.insertWithOnConflict(
                        IapSQLiteHelper.TABLE_ENTITLEMENTS, null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }


    /**
     * getWritableDatabase lets the helper create or upgrade the database if needed, and it throws
     * if the file cannot be opened for writing.
     */
    void open() {
        database = dbHelper.getWritableDatabase();
        Log.v(TAG, "IapEntitlementsDataSource.open: \"" + database.getPath() + "\"");
    }

    /**
     * Marks every row with this receipt id as verified, whether or not that row is cancelled, so
     * those rows no longer appear in forEachUnverifiedReceipt. An unknown receipt id changes
     * nothing.
     */
    void resolveVerification(String receiptId) {
        if (database == null) {
            Log.v(TAG, "IapEntitlementsDataSource.resolveVerification: database not open");
        } else {
            ContentValues updateValues = new ContentValues();
            updateValues.put(IapSQLiteHelper.COLUMN_IS_RECEIPT_VERIFIED, true);
            database.update(IapSQLiteHelper.TABLE_ENTITLEMENTS, updateValues,
                    IapSQLiteHelper.COLUMN_RECEIPT_ID + " = ?", new String[]{receiptId});
        }
    }

}
