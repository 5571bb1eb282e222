/*
 * Fills a conversation list from rows of strings. A one-element row becomes a "Retrieve Older
 * Messages" button showing that element as its date, and any longer row becomes a conversation
 * entry. Each layout keeps its own view holder in the view's tag, and getItemViewType with
 * getViewTypeCount lets a recycled view be reused only for a row of the same kind.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.util.ArrayList;

public class SMSConversationAdapter  extends AdapterBase {
	public SMSConversationAdapter( Activity a, ArrayList<ArrayList<String>> list ) {
		super(a, list);
	}
	public View getView(int position, View v, ViewGroup parent){
		ViewHolderOlderMessages holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		if ( getItemViewType( position ) == 0 ){
			ViewHolder holder1;
			if (v == null){
				v = inflater.inflate(R.layout.row_sms_conversation, null );
				holder1 = new ViewHolder();
				holder1.textName = (TextView)v.findViewById(R.id.textConversationName);
				holder1.textDate = (TextView)v.findViewById(R.id.textConversationDate);
				holder1.textDate.setTextColor( Values.textColorGreen );
				holder1.textLast = (TextView)v.findViewById(R.id.textConversationLast);
				holder1.textLast.setTextColor( Values.textColorGray );
				holder1.textPending = (TextView)v.findViewById(R.id.textConversationPending);
				holder1.textPending.setTextColor( Values.textColorCyan );
				holder1.badge = (QuickContactBadge)v.findViewById(R.id.badgeConversation);
				v.setTag(holder1);
			} else {
				holder1 = (ViewHolder)v.getTag();
			}
			// Conversation rows must hold at least eight strings: name, date, last text, three
			// values for loadContactPhoto, an unread flag where "1" turns the name yellow, and a
			// pending count that must parse as an integer.
			ArrayList<String> m = list.get(position);
			holder1.textName.setText( m.get(0) );
			holder1.textDate.setText( m.get(1) );
			holder1.textLast.setText( m.get(2) );
			OS.loadContactPhoto( holder1.badge, m.get(3), m.get(4), m.get(5) );
			if ( m.get(6).equals("1") ){
				holder1.textName.setTextColor( Values.textColorYellow );
			} else {
				holder1.textName.setTextColor( Values.textColor );
			}
			// Handle Pending SMS
			int pending = Integer.parseInt( m.get(7) );
			// A count of 1 shows "1 Unfinished Message Waiting", 2 shows "2 Unfinished Messages
			// Waiting", and 0 hides the line.
			if ( pending == 0 ) {
				holder1.textPending.setVisibility( View.GONE );
			} else {
				String s = "";
				if ( pending > 1 ) s = "s";
				holder1.textPending.setText( Msg.format( "%0 Unfinished Message%1 Waiting", pending, s ) );
				holder1.textPending.setVisibility( View.VISIBLE );
			}
		} else {
			if ( v == null ){
				v = inflater.inflate( R.layout.row_sms_older, null );
				holder = new ViewHolderOlderMessages();
				holder.textSMSOlderMessages = (TextView)v.findViewById(R.id.textCallOlderMessages);
				holder.textSMSOlderDate = (TextView)v.findViewById(R.id.textCallOlderDate);
				v.setTag( holder );
			} else {
				holder = (ViewHolderOlderMessages)v.getTag();
			}
			ArrayList<String> m = list.get ( position );
			holder.textSMSOlderMessages.setText( "Retrieve Older Messages" );
			holder.textSMSOlderMessages.setTextColor( Values.textColorYellow );
			holder.textSMSOlderDate.setText( Msg.format("(from %0)", m.get(0) ) );
			holder.textSMSOlderDate.setTextColor( Values.textColorYellow );
		}
		return v;
	}
	public int getItemViewType( int position ) {
		ArrayList<String> m = list.get(position);
		// A single element marks the older-messages button; this must match the layout chosen in
		// getView, because recycled views are cast to the holder for their type.
		if ( m.size() == 1 ){ // Is Older Messages Button
			return 1;
		} else {
			return 0;
		}
	}
	public int getViewTypeCount() {
		return 2;
	}
	private class ViewHolder {
		TextView textName;
		TextView textDate;
		TextView textLast;
		TextView textPending;
		QuickContactBadge badge;
	}
	private class ViewHolderOlderMessages {
		TextView textSMSOlderMessages;
		TextView textSMSOlderDate;
	}
}
