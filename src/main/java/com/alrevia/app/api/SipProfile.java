/*
 * Maps one row of the accounts table to and from public fields. getProfileById reads the row
 * through the content resolver, and toContentValues produces the values for an insert or update.
 * The proxies column holds the proxy list joined with "|" and is split again on load. A column
 * that is never read keeps the field's default.
 */
package com.alrevia.app.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alrevia.app.db.DBProvider;

/**
 * A SIP account as stored in the accounts table of DBProvider. An id of -1 means that no row was
 * found.
 */
public class SipProfile {

	public static final Uri ACCOUNT_URI_BASE = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts");

	/**
	 * Stays -1 until a row is read. While it is -1, toContentValues leaves _id out so that the
	 * database assigns one.
	 */
	public long id = -1;
	public String username;
	public String password;
	public String regUri;
	public String sipIdentity;
	public String[] proxies;
	public int regTimeout = 1800;
	public int rtpPort = 4000;
	public int retryInterval = 5;

	/** Loads the account row with this id, or returns a profile with id -1 when there is none. */
	public static SipProfile getProfileById(Context context, long id, String[] projection) {
		SipProfile profile = new SipProfile();
		// The URI ends with the id, so DBProvider matches accounts/# and selects by _id. If the
		// projection lacks any column read below, getColumnIndexOrThrow throws; a null projection
		// returns all columns.
		Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_URI_BASE, id), projection, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					profile.id = c.getLong(c.getColumnIndexOrThrow("_id"));
					profile.username = c.getString(c.getColumnIndexOrThrow("username"));
					profile.password = c.getString(c.getColumnIndexOrThrow("password"));
					profile.regUri = c.getString(c.getColumnIndexOrThrow("reg_uri"));
					profile.sipIdentity = c.getString(c.getColumnIndexOrThrow("sip_identity"));
					String proxyList = c.getString(c.getColumnIndexOrThrow("proxies"));
					// An empty or null column gives null rather than an empty array. A value of
					// "a|b" gives two proxies.
					profile.proxies = TextUtils.isEmpty(proxyList) ? null : proxyList.split("\\|");
					profile.regTimeout = c.getInt(c.getColumnIndexOrThrow("reg_timeout"));
					profile.rtpPort = c.getInt(c.getColumnIndexOrThrow("rtp_port"));
					profile.retryInterval = c.getInt(c.getColumnIndexOrThrow("retry_interval"));
				}
			} finally {
				c.close();
			}
		}
		return profile;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		if (id != -1) {
			values.put("_id", id);
		}
		values.put("username", username);
		values.put("password", password);
		values.put("reg_uri", regUri);
		values.put("sip_identity", sipIdentity);
		values.put("proxies", proxies == null ? null : TextUtils.join("|", proxies));
		values.put("reg_timeout", regTimeout);
		values.put("rtp_port", rtpPort);
		values.put("retry_interval", retryInterval);
		return values;
	}
}
