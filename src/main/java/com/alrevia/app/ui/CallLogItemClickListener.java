/*
 * Handles a tap on a call-log row. It reads the number and name from the row's text views and
 * stores the number under "call_history_number". When call logs exist and the registration label
 * reads "Registered", it asks the bound SIP service to place a call. The static
 * CallLogsActivity.isCalling flag keeps a second tap from dialing again while it stays true, and a
 * missing service or unregistered label shows a "Please Register" toast.
 */
package com.alrevia.app.ui;

import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevia.app.R;
import com.alrevia.app.utils.PrefStore;

class CallLogItemClickListener implements AdapterView.OnItemClickListener {
    final CallLogsActivity activity;

    CallLogItemClickListener(CallLogsActivity parentActivity) {
        activity = parentActivity;
    }
    	
    @SuppressWarnings("rawtypes")
	@Override
    public void onItemClick(AdapterView a, View v, int position, long id) {

        TextView remoteContact = v.findViewById(R.id.textView_remote);
        TextView remoteName = v.findViewById(R.id.textView_name_added);
        // Trimming keeps surrounding whitespace out of both the stored number and the dialed
        // number.
        String remoteContactString = remoteContact.getText().toString().trim();
        String remoteNameString = remoteName.getText().toString().trim();
        
        PrefStore calllog_prefs = new PrefStore(activity.getApplicationContext());
    	
		// The number is saved before any check, so it is stored even when no call follows.
		calllog_prefs.setString("call_history_number", remoteContactString);
    	
    	if (CallLogsActivity.callLogs == null || CallLogsActivity.callLogs.size() <= 0)
		{
    	}else{
    		// Registration is judged from the label's displayed text, so any other wording counts
    		// as unregistered.
    		if(RegistrationState.statusLabel.getText().equals("Registered"))
            {
    			try {
    				if (HomeSIP.sipService != null)
					{
		    			if (!CallLogsActivity.isCalling)
		    			{
		    				// The flag is set before makeCall, and nothing here clears it,
		    				// including when makeCall throws RemoteException.
		    				CallLogsActivity.isCalling = true;
		    				HomeSIP.sipService.makeCall(remoteContactString, 1,null);
		    			}
					}else{
						Toast.makeText(activity.getApplicationContext(), "Please Register", Toast.LENGTH_SHORT).show();
					}
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			} 
            }else{
            	Toast.makeText(activity.getApplicationContext(), "Please Register", Toast.LENGTH_SHORT).show();
            }
		}
    }

}
