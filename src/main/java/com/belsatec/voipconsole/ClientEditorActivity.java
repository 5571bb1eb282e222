/*
 * Hosts the client editor for the client on top of ClientActivity.stack and places a
 * ClientEditorFragment in it. writePreferences and readPreferences copy fields between that client
 * and SharedPreferences, using keys made by client.addExt. The detail menu items are launched
 * through the list screen's instance, passing the client's extras.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

public class ClientEditorActivity extends EditorActivity
{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		// During a restart it returns before the menu, title or fragment are set.
		if (restart) return;
		
		menuID = R.menu.client_editor;
		
		setTitle ("Edit Client");
				
		typeName = "Client";
		
		createFragment (new ClientEditorFragment ());
	}
	
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{
			case R.id.action_balance_summary:
				// Each launch goes through the live ClientActivity instance with this as the last
				// argument, so the list screen must exist for these items to work.
				ClientActivity.getInstance ().launchActivity (AccountBalanceActivity.class, 
					ClientActivity.stack.peek ().getExtras (), this);
				break;
			case R.id.action_client_log:
				ClientActivity.getInstance ().launchActivity (CallListActivity.class, 
					ClientActivity.stack.peek ().getExtras (), this);
				break;
			case R.id.action_transactions:
				ClientActivity.getInstance ().launchActivity (TransactionActivity.class, 
					ClientActivity.stack.peek ().getExtras (), this);
				break;
		}
		
		return super.onOptionsItemSelected (item);
	}
	
	protected void writePreferences (SharedPreferences.Editor editor)
	{
		// Only text fields are written here. The read side also reads country, balance management,
		// the confirm fields and the activated flag, which come from the editor's own preference
		// values.
		Client client = ClientActivity.stack.peek ();

		editor.putString (client.addExt("textClientFirstName"), client.firstName);
		editor.putString (client.addExt("textClientLastName"), client.lastName);
		editor.putString (client.addExt("textClientCompany"), client.company);
		editor.putString (client.addExt("textClientAddress"), client.address);
		editor.putString (client.addExt("textClientCity"), client.city);
		editor.putString (client.addExt("textClientState"), client.state);
		
		editor.putString (client.addExt("textClientZip"), client.zip);
		editor.putString (client.addExt("textClientEmail"), client.email);
		editor.putString (client.addExt("textClientPassword"), client.password);
		editor.putString (client.addExt("textClientPhoneNumber"), client.number.getNumber ());
	}
	
	protected void readPreferences (SharedPreferences preferences)
	{
		Client client = ClientActivity.stack.peek ();

		client.firstName = preferences.getString (client.addExt("textClientFirstName"), "");
		client.lastName = preferences.getString (client.addExt("textClientLastName"), "");
		client.company = preferences.getString (client.addExt("textClientCompany"), "");
		client.address = preferences.getString (client.addExt("textClientAddress"), "");
		client.city = preferences.getString (client.addExt("textClientCity"), "");
		client.state = preferences.getString (client.addExt("textClientState"), "");
		// The preference holds the country's display value, and reverseKey turns it back into the
		// stored country key.
		client.country = SystemTypes.getInstance ().countries.reverseKey 
			(preferences.getString (client.addExt("listClientCountry"), ""));
		client.zip = preferences.getString (client.addExt("textClientZip"), "");
		client.email = preferences.getString (client.addExt("textClientEmail"), "");
		client.confirmEmail = preferences.getString (client.addExt("textClientConfirmEmail"), "");
		
		client.password = preferences.getString (client.addExt("textClientPassword"), "");
		client.confirmPassword = preferences.getString (client.addExt("textClientConfirmPassword"), "");
		// The phone number is stored as plain text and wrapped in a new PhoneNumber on every read.
		client.number = new PhoneNumber (preferences.getString 
			(client.addExt("textClientPhoneNumber"), ""));
		client.balanceManagement = SystemTypes.getInstance ().balanceManagement
			.reverse (preferences.getString (client.addExt("listClientBalanceManagement"), ""));
		// If the activated checkbox has never been saved, the client reads as not activated.
		client.activate = preferences.getBoolean (client.addExt("checkClientActivated"), false);
	}
	
	public void cancelTapped ()
	{
		// The client's edits are reset before the base cancel runs, so the shared stacked client
		// does not keep abandoned edits.
		ClientActivity.stack.peek ().resetValues ();
		
		super.cancelTapped ();
	}
}
