/*
 * Lists the stored accounts and lets the user add, edit, refresh or delete them. Adding and
 * editing happen in AccountEditorActivity, with the account held in the static currentAccount. Row
 * positions follow the sorted account collection, so every position passed to the menu and delete
 * handlers indexes getAccount directly. After any add, save or delete, the list is rebuilt and
 * MainActivity is told to update its accounts.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class AccountActivity extends ViewActivity {
	
	/**
	 * Set before the editor is launched: a fresh Account for add, or the chosen one for edit.
	 * saveChanges reads it when changes come back.
	 */
	public static Account currentAccount;

	protected void onCreate(Bundle savedInstanceState) {
                
        super.onCreate(savedInstanceState);
        
        if (RestarterActivity.restart) 
        	return;      
        
		setContentView(R.layout.activity_item_list);
		
        collection = SystemTypes.getInstance().callbacks; // placeholder collection for the base class
        menuID = R.menu.standard_collection;
		contextMenuID = R.menu.standard_context;
		errorName = "Accounts";
		createListView(R.id.listServers);
		setTitle("Accounts");

		// Reloads accounts from storage each time the screen is created, before the rows are
		// filled.
		SystemTypes.getInstance().accounts.load();
        fillList();
	}

	public void fillList() {
		
		list.clear();
		
		// Sorting before building rows keeps row i equal to getAccount(i), which the
		// position-based handlers rely on.
		SystemTypes.getInstance().accounts.sort();

		for (int i = 0; i < SystemTypes.getInstance().accounts.size(); i++) {
			Account item = SystemTypes.getInstance().accounts.getAccount(i);
			// Each row has seven columns for the adapter: the name first, the email third and "1"
			// last, with the rest blank.
			ArrayList<String> fields = new ArrayList<String>();
			fields.add(item.name);
			fields.add("");
			fields.add(item.email);
			fields.add("");
			fields.add("");
			fields.add("");
			fields.add("1");
			list.add(fields);
		}
		
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public BaseAdapter createAdapter(int rowLayout) {
		return new DIDAdapter(this, list); // reuses DIDAdapter for the account rows
	}

	@Override
	protected void saveChanges() {

		// A new account is added to the collection; only an existing one calls save directly.
		if (currentAccount.newAccount)
			SystemTypes.getInstance().accounts.add(currentAccount);
		else
			SystemTypes.getInstance().accounts.save();
		
		fillList();

		MainActivity.getInstance().updateAccounts();
	}
	
	@Override
	protected void enableContextMenuItems(Menu menu, int clickedItem) {
		MenuItem item;
		item = menu.findItem(R.id.action_delete);
		if (item != null)
			item.setEnabled(SystemTypes.getInstance().accounts.size() > 1);  // last account shall not be deleted
	}

	@Override
	public void executeMenu(int id, int position, boolean context, MenuItem item) {

		if (id == R.id.action_add) {
			
			currentAccount = new Account();
			launchActivity(AccountEditorActivity.class);
			
		} else if (id == R.id.action_edit) {
			
			currentAccount = SystemTypes.getInstance().accounts.getAccount(position);
			launchActivity(AccountEditorActivity.class);
			
		} else if (id == R.id.action_refresh) {

			SystemTypes.getInstance().accounts.load();
			fillList();
		}

		super.executeMenu(id, position, context, item);
	}
	
	@Override
	public boolean isDeleteAllowed(int position) {
		
		Account acc = SystemTypes.getInstance().accounts.getAccount(position);
		
		// Neither the active account nor the one the running SMS service uses can be removed. Each
		// refusal shows an alert and stops the delete.
		if (SystemTypes.getInstance().accounts.isCurrent(acc)) {

			Alerts.ok("This Account is presently ACTIVE and may not be deleted at this time", "Can't Delete Account", this);
			return false;
		}

		SMSService sms = SMSService.getInstance();
		
		if (sms != null && acc.isSameID(sms.account)) {
			
			Alerts.ok("This Account is presently used for SMS and may not be deleted at this time", "Can't Delete Account", this);
			return false;
		}
		
		return true;
	}
	
	@Override
	public String getDeleteName(int position) {
		Account acc = SystemTypes.getInstance().accounts.getAccount(position);
		return acc.name;
	}
	
	@Override
	public void removeMember(int position) {
		
		Account acc = SystemTypes.getInstance().accounts.getAccount(position);
		
		// Extras, includes and the account's cached call-log and SMS preference keys are dropped
		// first, while acc is still at this position in the collection.
		SystemTypes.getInstance().accountExtras.remove(acc);
		SystemTypes.getInstance().includes.remove(acc);
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.remove(acc.getFullName("CallLogSegments"));
		editor.remove(acc.getFullName("CallLogCache"));
		editor.remove(acc.getFullName("SMSSegments"));
		editor.remove(acc.getFullName("SMSCache"));
		editor.commit();
		
		SystemTypes.getInstance().accounts.remove(position);
		fillList();
		showToast("Account Successfully Deleted");

        MainActivity.getInstance().updateAccounts();
	}
}
