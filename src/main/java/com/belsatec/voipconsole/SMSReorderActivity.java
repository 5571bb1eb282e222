/*
 * Lets the user reorder the parts of one multi-part SMS (all stored SMS sharing the given subID)
 * and toggle a trailing separator on each part, then rebuilds the full text. onCreate collects and
 * sorts the matching SMS and renumbers their order. fillASyncList turns each one into a row of
 * three strings: display text, moving flag and id. The adapter and the move callbacks share these
 * rows, and moveEnd writes each row's position back into its SMS's order. Accepting rewrites each
 * message's trailing space or " ..." from the row's underscore marker, saves the cache, and
 * returns the joined text along with the caller's "position" extra.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SMSReorderActivity extends MovableViewActivity {

	/**
	 * Holds only the SMS whose subID matches the extra; with no "subID" extra it stays empty and
	 * the list shows no rows.
	 */
	private final ArrayList<SMS> texts = new ArrayList<SMS>();
	/**
	 * Set once the checkmark is shown after a move or edit; it is never cleared here, and it makes
	 * a back press ask whether to save.
	 */
	private boolean changed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		movablePercent = 10;
		super.onCreate(savedInstanceState);
		if( RestarterActivity.restart ) return;

		setContentView(R.layout.activity_item_list);
		menuID = R.menu.reorder;
		createListView(R.id.listServers);
		setTitle("Re-order SMS");

		Intent intent = getIntent();
		if( intent.hasExtra("subID") ) {
			// The extra must be a decimal string; a missing or non-numeric value makes parseInt
			// throw NumberFormatException.
			int subID = Integer.parseInt(intent.getStringExtra("subID"));
			Msg.print("SubID = %0", subID);
			for( int index=0; index < SystemTypes.getInstance().sms.size(); index++ ) {
				SMS sms = SystemTypes.getInstance().sms.getSMS(index);
				if( sms.subID == subID ) texts.add(sms);
			}
			Collections.sort(texts);
			// Renumbering in sorted order makes order run 0..n-1 with no gaps; three parts stored
			// with any order values become 0, 1, 2.
			for( int index=0; index < texts.size(); index++ ) {
				SMS sms = texts.get(index);
				sms.order = index;
			}
		}
		
		requestFill(false, true);
	}
	
	/**
	 * Each row is [display text, "0" meaning not moving, SMS id]; moveEnd and accept parse index 2
	 * to find the SMS again, and the adapter reads index 1 to pick the highlight.
	 */
	public void fillASyncList() {
		for( int lcv=0; lcv < texts.size(); lcv++ ) {
			SMS sms = texts.get(lcv);
			ArrayList<String> item = new ArrayList<String>();
			item.add(addUnderscore(sms.message));
			item.add("0");
			item.add(Integer.toString(sms.id));
			newList.add(item);
		}
	}
	
	/**
	 * Turns a trailing separator into a visible underscore: "Hi " becomes "Hi_" and "Hi ..."
	 * becomes "Hi..._". Any other ending is returned unchanged.
	 */
	private String addUnderscore(String message) {
		if( message.endsWith(" ") ) {
			String temp = message.substring(0, message.length() - 1);
			temp += "_";
			message = temp;
		} else if( message.endsWith(" ...") ) {
			String temp = message.substring(0, message.length() - 4);
			temp += "..._";
			message = temp;
		}
		return message;
	}
	
	@Override
	public BaseAdapter createAdapter(int resource) {
		return new SMSReorderAdapter(this, list);
	}

	@Override
	protected void moveStart(int id) {
		ArrayList<String> returnList = list.get(id);
		// "1" marks the dragged row so the adapter draws it in the highlight color until moveEnd
		// resets it to "0".
		returnList.set(1, "1");
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void moveEnd(int id) {
		ArrayList<String> returnList = list.get(id);
		returnList.set(1, "0");
		listAdapter.notifyDataSetChanged();
		// Every SMS's order is set to its current row index; ids that no longer resolve to an SMS
		// are skipped.
		for( int lcv=0; lcv < list.size(); lcv++ ) {
			int smsID = Integer.parseInt(list.get(lcv).get(2));
			SMS sms = (SMS) SystemTypes.getInstance().sms.getObjectByID(smsID);
			if( sms != null ) sms.order = lcv;
		}
	}
	
	@Override
	protected void moving() {
		showCheckmark(true);
	}

	private void showCheckmark( boolean show ) {
		MenuItem mnu = optionsMenu.findItem(R.id.action_accept);
		if( mnu != null ) mnu.setVisible(show);
		if( show ) changed = true;
	}
	
	public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
		switch(id) {
		case R.id.action_help:
			HashMap<String, String> params = new HashMap<String,String>(1);
			params.put("page", "Reordering.htm");
			MainActivity home = MainActivity.getInstance();
			home.launchActivity( WebViewActivity.class, params, this );
			break;
		case R.id.action_accept:
			// For each row, an underscore keeps or adds a separator: "..." becomes " ...",
			// otherwise a space is appended. No underscore removes it: a trailing space is dropped
			// and " ..." becomes "...". A final "..." is then cut before joining, so parts "Hello
			// " (underscored) and "world..." join as "Hello world".
			StringBuilder fullMessage = new StringBuilder();
			for( int lcv=0; lcv < list.size(); lcv++ ) {
				int smsID = Integer.parseInt(list.get(lcv).get(2));
				SMS sms = (SMS) SystemTypes.getInstance().sms.getObjectByID(smsID);
				if( sms != null ) {
					if( list.get(lcv).get(0).endsWith("_") ) {
						if( sms.message.endsWith("...") ) {
							if( !sms.message.endsWith(" ...") ) {
								sms.message = sms.message.substring(0, sms.message.length() - 3);
								sms.message += " ...";
							}
						} else {
							if( !sms.message.endsWith(" ") ) sms.message += " ";
						}
					} else {
						if( sms.message.endsWith(" ") ) {
							sms.message = sms.message.substring(0, sms.message.length() - 1);
						} else if( sms.message.endsWith(" ...") ) {
							sms.message = sms.message.substring(0, sms.message.length() - 4);
							sms.message += "...";
						}
					}
				}
				if( sms == null ) continue;
				if( sms.message.endsWith("...") ) fullMessage.append(sms.message.substring(0, sms.message.length() - 3));
				else fullMessage.append(sms.message);
			}
			// Persists the edited messages and order values before the result is returned.
			SystemTypes.getInstance().sms.saveCache();
			Intent results = new Intent();
			results.putExtra("position", getIntent().getStringExtra("position"));
			results.putExtra("message", fullMessage.toString());
			setResult(RESULT_OK, results);
			finish();
			break;
		case R.id.action_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.action_edit:
			ArrayList<String> currSMS = list.get(position);
			String sms = currSMS.get(0);
			// Only the displayed text is toggled here; the stored SMS changes on accept.
			if( sms.endsWith("_") ) sms = sms.substring(0, sms.length() - 1);
			else sms += "_";
			currSMS.set(0, sms);
			listAdapter.notifyDataSetChanged();
			showCheckmark(true);
			break;
		default:
			break;
		}
		// The base handler runs for every id, including after finish() has been called.
		super.executeMenu(id, position, isContext, item);
	}

	@Override
	public void onBackPressed() {
		if( changed ) {
			// The Yes and No buttons are rewired after the dialog is built: Yes runs the accept
			// path and No the cancel path, and both finish the activity.
			AlertDialog alert = Alerts.question("Save Changes to this Message?", "SMS has been Changed", this, true, "Yes", null, "No", null, "Cancel", null);
			alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	executeMenu(R.id.action_accept, 0, false, null);
		        }
			});
			alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	executeMenu(R.id.action_cancel, 0, false, null);
		        }
			});
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
}
