/*
 * Stores Package objects in one SQLite table keyed by TTN and rebuilds them on reads. toValues and
 * fromCursor are the two halves of that mapping: the status enum goes in as its name, the date as
 * epoch milliseconds, the history as JSON through the shared Gson, and booleans as 1 or 0. Every
 * read goes through queryPackages, so all lists come newest first. The deleted and pending flags
 * are changed one column at a time by setFlag, which leaves the rest of the row untouched.
 */
package com.drabetro.tracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabetro.tracker.event.ItemStoredEvent;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.util.GsonConfig;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Packages in SQLite, one row per TTN (compared without case). Saving or updating a package posts
 * ItemStoredEvent; the deleted and pending flags change silently.
 */
public class DatabaseManager {

    private static final String DATABASE_NAME = "tracker.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_PACKAGES = "packages";
    private static final String COLUMN_TTN = "ttn";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_ALIAS = "alias";
    private static final String COLUMN_LINK = "link";
    private static final String COLUMN_PARTNER_ID = "partner_id";
    private static final String COLUMN_SENDER_CITY = "sender_city";
    private static final String COLUMN_RECEIVER_CITY = "receiver_city";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_HISTORY = "history";
    private static final String COLUMN_SERVICE = "service";
    private static final String COLUMN_ADDING_METHOD = "adding_method";
    private static final String COLUMN_IS_UNREAD = "is_unread";
    private static final String COLUMN_IS_DELETED = "is_deleted";
    private static final String COLUMN_IS_PENDING = "is_pending";

    /**
     * The TypeToken keeps the list's element type at run time, so Gson rebuilds Package.History
     * objects and not generic maps. The same type is used for writing and reading.
     */
    private static final Type HISTORY_TYPE = new TypeToken<List<Package.History>>() {}.getType();

    private final SQLiteOpenHelper helper;
    private final Gson gson = GsonConfig.getDefault();

    public DatabaseManager(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // COLLATE NOCASE on the key applies to the uniqueness check and to every WHERE ttn
                // = ?, so case does not matter. A row for abc123 is found by ABC123, and inserting
                // ABC123 conflicts with it.
                db.execSQL("CREATE TABLE " + TABLE_PACKAGES + " ("
                        + COLUMN_TTN + " TEXT PRIMARY KEY COLLATE NOCASE, "
                        + COLUMN_USER_ID + " INTEGER, "
                        + COLUMN_ALIAS + " TEXT, "
                        + COLUMN_LINK + " TEXT, "
                        + COLUMN_PARTNER_ID + " INTEGER, "
                        + COLUMN_SENDER_CITY + " TEXT, "
                        + COLUMN_RECEIVER_CITY + " TEXT, "
                        + COLUMN_STATUS + " TEXT, "
                        + COLUMN_DATE + " INTEGER, "
                        + COLUMN_HISTORY + " TEXT, "
                        + COLUMN_SERVICE + " TEXT, "
                        + COLUMN_ADDING_METHOD + " TEXT, "
                        + COLUMN_IS_UNREAD + " INTEGER, "
                        + COLUMN_IS_DELETED + " INTEGER, "
                        + COLUMN_IS_PENDING + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public Package getPackage(String ttn) {
        List<Package> packages = queryPackages(COLUMN_TTN + " = ?", ttn);
        // The key is unique, so the list holds zero or one row. Null means no package has that
        // TTN.
        return packages.isEmpty() ? null : packages.get(0);
    }

    public List<Package> getAllPackages() {
        return queryPackages(null);
    }

    public List<Package> getNotDeletedPackages() {
        // Deleted packages stay in the table with is_deleted = 1, so this filter is what hides
        // them.
        return queryPackages(COLUMN_IS_DELETED + " = 0");
    }

    public List<Package> getPendingPackages() {
        return queryPackages(COLUMN_IS_PENDING + " = 1");
    }

    /**
     * Stores a new package as it is. A row with the same TTN is kept, not replaced.
     */
    public void savePackage(Package mPackage) {
        // With CONFLICT_IGNORE an existing row keeps all its values, including its flags. The
        // event is posted either way.
        helper.getWritableDatabase().insertWithOnConflict(TABLE_PACKAGES, null, toValues(mPackage),
                SQLiteDatabase.CONFLICT_IGNORE);
        EventBus.getDefault().post(new ItemStoredEvent());
    }

    /**
     * Stores a new package first seen in the server's history; isUnread marks it for the user.
     */
    public void savePackage(Package mPackage, boolean isUnread) {
        // The flag is set on the caller's object before the write, so whoever holds that object
        // sees it too.
        mPackage.setUnread(isUnread);
        savePackage(mPackage);
    }

    public void updatePackage(Package mPackage) {
        // Rewrites every column from the object, so fields the caller left null become NULL in the
        // row. If the TTN is unknown, no row is added.
        helper.getWritableDatabase().update(TABLE_PACKAGES, toValues(mPackage), COLUMN_TTN + " = ?",
                new String[]{mPackage.getTTN()});
        EventBus.getDefault().post(new ItemStoredEvent());
    }

    public void setPackageNotPending(String ttn) {
        setFlag(ttn, COLUMN_IS_PENDING, false);
    }

    /**
     * A deleted package is also pending until the server confirms the deletion.
     */
    public void setPackageDeleted(String ttn, boolean isDeleted) {
        setFlag(ttn, COLUMN_IS_DELETED, isDeleted);
        // Pending becomes true whether the package is being deleted or restored. The two updates
        // run as separate statements.
        setFlag(ttn, COLUMN_IS_PENDING, true);
    }

    private void setFlag(String ttn, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        helper.getWritableDatabase().update(TABLE_PACKAGES, values, COLUMN_TTN + " = ?", new String[]{ttn});
    }

    private ContentValues toValues(Package mPackage) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TTN, mPackage.getTTN());
        values.put(COLUMN_USER_ID, mPackage.getUserId());
        values.put(COLUMN_ALIAS, mPackage.getAlias());
        values.put(COLUMN_LINK, mPackage.getLink());
        values.put(COLUMN_PARTNER_ID, mPackage.getPartnerID());
        values.put(COLUMN_SENDER_CITY, mPackage.getSenderCity());
        values.put(COLUMN_RECEIVER_CITY, mPackage.getReceiverCity());
        // The enum name is stored so that fromCursor can use valueOf. Renaming a Status constant
        // would make older rows fail to load.
        values.put(COLUMN_STATUS, mPackage.getStatus() == null ? null : mPackage.getStatus().name());
        // Stored as epoch milliseconds, so new Date(0) becomes 0. A null date stays NULL.
        values.put(COLUMN_DATE, mPackage.getDate() == null ? null : mPackage.getDate().getTime());
        values.put(COLUMN_HISTORY, mPackage.getHistory() == null ? null : gson.toJson(mPackage.getHistory(), HISTORY_TYPE));
        values.put(COLUMN_SERVICE, mPackage.getService());
        values.put(COLUMN_ADDING_METHOD, mPackage.getAddingMethod());
        values.put(COLUMN_IS_UNREAD, mPackage.isUnread() ? 1 : 0);
        values.put(COLUMN_IS_DELETED, mPackage.isDeleted() ? 1 : 0);
        values.put(COLUMN_IS_PENDING, mPackage.isPending() ? 1 : 0);
        return values;
    }

    /**
     * Newest first.
     */
    private List<Package> queryPackages(String selection, String... selectionArgs) {
        List<Package> packages = new ArrayList<>();
        // An empty varargs array is passed as null, which is what query expects when the selection
        // has no ? placeholders. SQLite sorts NULL below every other value, so in this descending
        // order packages without a date come last.
        Cursor cursor = helper.getReadableDatabase().query(TABLE_PACKAGES, null, selection,
                selectionArgs.length == 0 ? null : selectionArgs, null, null, COLUMN_DATE + " DESC");
        try {
            while (cursor.moveToNext()) {
                packages.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return packages;
    }

    private Package fromCursor(Cursor cursor) {
        // A NULL user_id or partner_id reads as 0 through getInt.
        Package mPackage = new Package(getInt(cursor, COLUMN_USER_ID), getString(cursor, COLUMN_TTN));
        mPackage.setAlias(getString(cursor, COLUMN_ALIAS));
        mPackage.setLink(getString(cursor, COLUMN_LINK));
        mPackage.setPartnerID(getInt(cursor, COLUMN_PARTNER_ID));
        mPackage.setSenderCity(getString(cursor, COLUMN_SENDER_CITY));
        mPackage.setReceiverCity(getString(cursor, COLUMN_RECEIVER_CITY));
        String status = getString(cursor, COLUMN_STATUS);
        mPackage.setStatus(status == null ? null : Package.Status.valueOf(status));
        int dateIndex = cursor.getColumnIndex(COLUMN_DATE);
        // The null check is needed because getLong on NULL gives 0, which would turn a missing
        // date into the epoch.
        mPackage.setDate(cursor.isNull(dateIndex) ? null : new Date(cursor.getLong(dateIndex)));
        String history = getString(cursor, COLUMN_HISTORY);
        mPackage.setHistory(history == null ? null : (List<Package.History>) gson.fromJson(history, HISTORY_TYPE));
        mPackage.setService(getString(cursor, COLUMN_SERVICE));
        mPackage.setAddingMethod(getString(cursor, COLUMN_ADDING_METHOD));
        mPackage.setUnread(getInt(cursor, COLUMN_IS_UNREAD) == 1);
        mPackage.setDeleted(getInt(cursor, COLUMN_IS_DELETED) == 1);
        mPackage.setPending(getInt(cursor, COLUMN_IS_PENDING) == 1);
        return mPackage;
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex finds every column because query was given null for the column list,
        // which returns all of them.
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }
}
