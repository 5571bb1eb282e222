package com.belsatec.voipconsole;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Lists the device's contacts that have phone numbers, one row per contact. Tapping a contact
 * returns result code 6666 with the "IDs" extra [name, label1, number1, label2, number2, ...];
 * back returns RESULT_CANCELED.
 */
public class AndroidContactActivity extends ViewActivity {

	private static final int PICKED = 6666;

	/**
	 * One entry per row of list, in the same order: [name, label1, number1, ...].
	 */
	private ArrayList<ArrayList<String>> picks = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> newPicks = new ArrayList<ArrayList<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (RestarterActivity.restart) return;

		setContentView(R.layout.activity_item_list);
		errorName = "Contacts";
		createListView(R.id.listServers);
		setTitle("Pick a Contact");

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(position);
			}
		});

		// The FilterActivity menu item launches this screen without asking first, so the
		// permission is requested here when it is missing.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
		} else {
			load();
		}
	}

	@Override
	public BaseAdapter createAdapter(int rowLayout) {
		return new ItemListAdapter(this, list);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			load();
		} else {
			showToast("Without access to Contacts, no contacts can be imported");
			onBackPressed();
		}
	}

	private void load() {
		busy.showSpinner(true);
		requestFill(false, true);
	}

	/**
	 * Runs on a worker thread: reads every phone number with its contact, groups the numbers by
	 * contact, and sorts the contacts by name.
	 */
	@Override
	public void fillASyncList() {
		newPicks = new ArrayList<ArrayList<String>>();
		LinkedHashMap<Long, ArrayList<String>> contacts = new LinkedHashMap<Long, ArrayList<String>>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.LABEL
			}, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String number = cursor.getString(2);
				if (number == null || number.trim().length() == 0) continue;
				long contactID = cursor.getLong(0);
				ArrayList<String> contact = contacts.get(contactID);
				if (contact == null) {
					String name = cursor.getString(1);
					contact = new ArrayList<String>();
					contact.add(name == null ? number : name);
					contacts.put(contactID, contact);
				}
				// A custom type carries its own text in the label column; getTypeLabel returns it.
				String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
						cursor.getInt(3), cursor.getString(4)).toString();
				contact.add(label);
				contact.add(new PhoneNumber(number).getNumber());
			}
		} catch (Exception e) {
			Msg.print("Contacts: %0", e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		newPicks.addAll(contacts.values());
		final IgnoreCaseSorter sorter = new IgnoreCaseSorter();
		Collections.sort(newPicks, new Comparator<ArrayList<String>>() {
			@Override
			public int compare(ArrayList<String> a, ArrayList<String> b) {
				return sorter.compare(a.get(0), b.get(0));
			}
		});

		for (ArrayList<String> contact : newPicks) {
			StringBuilder numbers = new StringBuilder();
			for (int i = 1; i + 1 < contact.size(); i += 2) {
				if (numbers.length() > 0) numbers.append(", ");
				numbers.append(contact.get(i)).append(": ").append(contact.get(i + 1));
			}
			ArrayList<String> row = new ArrayList<String>();
			row.add(contact.get(0));
			row.add(numbers.toString());
			newList.add(row);
		}
	}

	@Override
	public void postFill() {
		picks = newPicks;
		super.postFill();
	}

	private void pick(int position) {
		if (position < 0 || position >= picks.size()) return;
		Intent data = new Intent();
		data.putStringArrayListExtra("IDs", new ArrayList<String>(picks.get(position)));
		setResult(PICKED, data);
		finish();
		OS.exitAnimation(this);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
