/*
 * Rebuilds the Recents list from the call log on every resume, so calls logged while another tab
 * was showing appear when this tab returns. callLogs holds the numbers in the same order as the
 * rows, which lets the click listener map a position to its number. isCalling is cleared on each
 * resume.
 */
package com.alrevia.app.ui;

import android.app.ListActivity;
import android.database.Cursor;
import android.widget.SimpleAdapter;

import com.alrevia.app.R;
import com.alrevia.app.db.DBProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The Recents tab: the call log, newest first. A tap calls the number again. */
public class CallLogsActivity extends ListActivity {
	public static ArrayList<String> callLogs;
	public static boolean isCalling;

	@Override
	protected void onResume() {
		super.onResume();
		isCalling = false;
		callLogs = new ArrayList<>();
		ArrayList<Map<String, String>> rows = new ArrayList<>();
		// Sorting by date DESC puts the newest call at position 0, in both rows and callLogs.
		try (Cursor cursor = getContentResolver().query(DBProvider.CALLLOG_URI, new String[]{"number", "name"},
				null, null, "date DESC")) {
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<>();
				row.put("number", cursor.getString(0));
				row.put("name", cursor.getString(1));
				rows.add(row);
				callLogs.add(cursor.getString(0));
			}
		}
		setListAdapter(new SimpleAdapter(this, rows, R.layout.calllog_row, new String[]{"number", "name"},
				new int[]{R.id.textView_remote, R.id.textView_name_added}));
		getListView().setOnItemClickListener(new CallLogItemClickListener(this));
	}
}
