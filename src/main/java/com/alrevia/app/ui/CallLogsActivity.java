package com.alrevia.app.ui;

import android.app.ListActivity;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.alrevia.app.R;
import com.alrevia.app.db.DBProvider;

import java.util.ArrayList;

/** The Recents tab: the call log, newest first. A tap calls the number again. */
public class CallLogsActivity extends ListActivity {
	public static ArrayList<String> callLogs;
	public static boolean isCalling;

	@Override
	protected void onResume() {
		super.onResume();
		isCalling = false;
		Cursor cursor = getContentResolver().query(DBProvider.CALLLOG_URI, new String[]{"_id", "number", "name"},
				null, null, "date DESC");
		callLogs = new ArrayList<>();
		while (cursor.moveToNext()) {
			callLogs.add(cursor.getString(1));
		}
		setListAdapter(new SimpleCursorAdapter(this, R.layout.calllog_row, cursor, new String[]{"number", "name"},
				new int[]{R.id.textView_remote, R.id.textView_name_added}, 0));
		getListView().setOnItemClickListener(new CallLogItemClickListener(this));
	}
}
