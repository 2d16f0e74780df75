/*
 * Serves two SQLite tables through a content provider. The UriMatcher turns each URI into a code:
 * 0 and 1 pick the accounts table, 2 and 3 the call log, and an odd code means the URI names one
 * row. query and update select by _id for a single-row URI and otherwise pass the caller's
 * selection through. insert and update notify observers of the URI they were given.
 */
package com.alrevia.app.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's store: the SIP accounts and the call log, each table reached by its own URI, and a
 * single row by its id appended to that URI.
 */
public class DBProvider extends ContentProvider {

	public static final String AUTHORITY = "com.alrevia.app.db";
	public static final Uri CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/calllogs");

	public static final String[] PROFILE_COLUMNS = {"_id", "username", "password", "reg_uri", "sip_identity",
			"proxies", "reg_timeout", "rtp_port", "retry_interval"};

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "accounts", 0);
		MATCHER.addURI(AUTHORITY, "accounts/#", 1);
		MATCHER.addURI(AUTHORITY, "calllogs", 2);
		MATCHER.addURI(AUTHORITY, "calllogs/#", 3);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The database is at version 1 and onUpgrade is empty, so raising the version would leave
		// the existing tables unchanged.
		helper = new SQLiteOpenHelper(getContext(), "alrevia.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// An insert that carries its own _id keeps it, as Login's account 1 does. A second
				// insert with an existing _id breaks the primary key, and insertOrThrow throws.
				db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, password TEXT,"
						+ " reg_uri TEXT, sip_identity TEXT, proxies TEXT, reg_timeout INTEGER, rtp_port INTEGER,"
						+ " retry_interval INTEGER)");
				db.execSQL("CREATE TABLE calllogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, date INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Relies on the codes registered above, where any code below 2 means the accounts table. A
		// URI that matches nothing throws here before any database work.
		return match < 2 ? "accounts" : "calllogs";
	}

	/** The row's id for a URI that ends with one, else null. */
	private static String[] idArgs(Uri uri) {
		// Odd codes are the "/#" patterns, so .../accounts/7 gives {"7"}. An unmatched URI gives
		// -1, and -1 % 2 is -1 in Java, so the result is null and table() throws afterwards.
		return MATCHER.match(uri) % 2 == 1 ? new String[]{uri.getLastPathSegment()} : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] id = idArgs(uri);
		// When the URI carries an id, the caller's selection and arguments are dropped, not
		// combined with it.
		return helper.getReadableDatabase().query(table(uri), projection, id != null ? "_id = ?" : selection,
				id != null ? id : selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] id = idArgs(uri);
		int count = helper.getWritableDatabase().update(table(uri), values, id != null ? "_id = ?" : selection,
				id != null ? id : selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Rows are not deleted");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
