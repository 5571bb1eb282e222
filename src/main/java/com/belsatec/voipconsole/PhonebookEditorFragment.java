/*
 * Edits one phonebook entry, or several entries that share a name, through Android preference
 * widgets backed by the default SharedPreferences. onCreate binds the widgets and installs their
 * change listeners. It then swaps PhonebookActivity.currentPhonebook for the result of findMembers
 * and writes that entry's values into both the shared preferences and the widgets through
 * fillSpecifics. When grouping is on and more than one member exists, it hides the single-entry
 * fields and shows each member as a clickable row. The static currentPhonebook is shared state
 * that nearly every method reads or changes, and preferenceMap links each row to its Phonebook.
 * Adding a member first turns the single entry into a row via readOneAndOnly, and deleting down to
 * one member restores the single-entry fields.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Implements the delete-listener interface; its handler here is deleteObject, which removes a
 * member row together with its Phonebook.
 */
public class PhonebookEditorFragment extends EditorFragment implements MultipleBase.DeleteListener
{
	private EditTextPreference textPhonebookName = null;
	private EditTextPreference textPhonebookNumber = null;
	private EditTextPreference textPhonebookCallerID = null;
	private EditTextPreference textPhonebookNote = null;
	private ListPreference listPhonebookSpeedDial = null;
	private ListPreference listPhonebookType = null;
	private ListPreference listPhonebookSIP = null;
	private ListPreference listPhonebookGroup = null;

	private PreferenceCategory groupPhonebookHeader = null;
	private PreferenceCategory groupPhonebookMembers = null;
	private Preference groupPhonebookAdd = null;
	/**
	 * Maps each member row to its Phonebook. It is filled when rows are built in onCreate, the add
	 * button and readOneAndOnly, and the click watcher and deleteObject look rows up in it.
	 */
	protected HashMap<Preference, Phonebook> preferenceMap = new HashMap<Preference, Phonebook>();

	/**
	 * Empty-value check on the phone number, registered with tester. It is active only while the
	 * plain number field is on screen: type 0 with a single entry.
	 */
	private FieldDescription emptyPhone = null;
	/**
	 * True only for a new entry (id 0) unless the intent carries noDuplicateCheck; confirmValidity
	 * checks names only when this and grouped are both set.
	 */
	private boolean duplicateCheck = true;
	private boolean grouped = false;
	private boolean nameChanged = false;
	private boolean replace = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When a restart is pending this returns before any preference is bound, so every widget
		// field stays null.
		if (RestarterActivity.restart) return;
		if (getActivity().getIntent().hasExtra("replace"))
		{
			this.replace = true;
		}
		this.emptyPhone = tester.addNullField(PhonebookActivity.currentPhonebook, "Phone Number", "textPhonebookNumber");
		addPreferencesFromResource(R.xml.phonebook_preferences);
	    this.textPhonebookName = (EditTextPreference)findPreference("textPhonebookName");
	    this.textPhonebookNumber = (EditTextPreference)findPreference("textPhonebookNumber");
	    this.textPhonebookCallerID = (EditTextPreference)findPreference("textPhonebookCallerID");
	    this.textPhonebookNote = (EditTextPreference)findPreference("textPhonebookNote");
	    this.listPhonebookSpeedDial = (ListPreference)findPreference("listPhonebookSpeedDial");
	    this.listPhonebookType = (ListPreference)findPreference("listPhonebookType");
	    this.listPhonebookSIP = (ListPreference)findPreference("listPhonebookSIP");
	    this.listPhonebookGroup = (ListPreference)findPreference("listPhonebookGroup");
		this.groupPhonebookHeader = (PreferenceCategory)findPreference("groupPhonebookHeader");
		this.groupPhonebookMembers = (PreferenceCategory)findPreference("groupPhonebookMembers");
		this.groupPhonebookAdd = this.findPreference("groupPhonebookAdd");
		this.textPhonebookName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Compares against the displayed summary, so re-entering the current name leaves
				// nameChanged false.
				if (!newValue.toString().equals(preference.getSummary().toString()))
				{
					nameChanged = true;
				}
				setChangedFlag(preference, newValue.toString());
				return true;
			}
		});
		this.textPhonebookNote.setOnPreferenceChangeListener(this);
		this.textPhonebookNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				setChangedFlagPhone(preference, newValue.toString());
				return true;
			}
		});
		this.textPhonebookCallerID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				setChangedFlagPhone(preference, newValue.toString());
				return true;
			}
		});
		this.listPhonebookSpeedDial.setOnPreferenceChangeListener(this);
		this.listPhonebookSIP.setOnPreferenceChangeListener(this);
		this.listPhonebookGroup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Integer.parseInt(listPhonebookGroup.getValue());
				int newID = Integer.parseInt(newValue.toString());
				// Value mapping: 0 is General, a negative value is [Independent] (members keep
				// their own groups), and a positive value is a phoneGroup id whose name becomes
				// the summary.
				if (newID == 0)
				{
					setChangedFlag(preference, "General");
				}
				else if (newID < 0)
				{
					setChangedFlag(preference, "[Independent]");
				}
				else
				{
					String displayName = SystemTypes.getInstance().phoneGroup.getName(newID);
					setChangedFlag(preference, displayName);
				}
				// Choosing "-1" only clears groupSame and leaves groupID and groupName as they
				// were; 0 or a positive id stores both the id and its name.
				if (newID < 0)
				{
					PhonebookActivity.currentPhonebook.groupSame = false;
				}
				else
				{
					PhonebookActivity.currentPhonebook.groupSame = true;
					PhonebookActivity.currentPhonebook.groupID = newID;
					PhonebookActivity.currentPhonebook.groupName = SystemTypes.getInstance().phoneGroup.getName(newID);
				}
				return true;
			}
		});
		this.listPhonebookType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Type 0 shows the number field, hides the SIP list and turns the empty-number
				// check on; any other value does the reverse. newVal indexes the human-readable
				// type array, so list values must match positions in that array.
				int newVal = Integer.parseInt(newValue.toString());
				if (newVal == 0)
				{
					getPreferenceScreen().removePreference(listPhonebookSIP);
					getPreferenceScreen().addPreference(textPhonebookNumber);
					emptyPhone.setActive(true);
				}
				else
				{
					getPreferenceScreen().removePreference(textPhonebookNumber);
					getPreferenceScreen().addPreference(listPhonebookSIP);
					emptyPhone.setActive(false);
				}
				String[] typeList = getActivity().getResources().getStringArray(R.array.array_phonebook_type_human);
				setChangedFlag(preference, typeList[newVal]);
				return true;
			}
		});
		// The Phonebook returned by findMembers replaces the shared currentPhonebook, and every
		// later step works on that returned object.
		Phonebook book =  PhonebookActivity.currentPhonebook.findMembers(this.replace, false);
		PhonebookActivity.currentPhonebook = book;
		this.duplicateCheck = (PhonebookActivity.currentPhonebook.id == 0);
		if (getActivity().getIntent().hasExtra("noDuplicateCheck"))
		{
			this.duplicateCheck = false;
		}
		// Values go into default shared preferences under the widget keys so readOneAndOnly can
		// read them back later; the single commit comes after fillSpecifics has added its own
		// keys.
		SharedPreferences md = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor ed = md.edit();
		ed.putString("textPhonebookName", book.name);
		textPhonebookName.setText(book.name);
		textPhonebookName.setSummary(withNone(book.name));
		this.grouped = md.getBoolean("groupPhonebook", false);
		fillSpecifics(book, ed);
		ed.commit();
		this.groupPhonebookAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				// A failed limit check stops the add, and returning true still marks the click as
				// handled.
				if (PhonebookActivity.checkLimit(getActivity()) == false)
				{
					return true;
				}
				// Before the first extra member is added, the single entry's widget values are
				// saved into its Phonebook and shown as a row; this does nothing once there are
				// two or more members.
				readOneAndOnly();
				Phonebook newItem = new Phonebook(true);
				// The new member takes the shared group only when all existing members agree; a
				// groupID of 0 or less is labelled General.
				if (PhonebookActivity.currentPhonebook.allSameGroup())
				{
					newItem.groupID = PhonebookActivity.currentPhonebook.groupID;
					if (newItem.groupID > 0)
					{
						newItem.groupName = PhonebookActivity.currentPhonebook.groupName;
					}
					else
					{
						newItem.groupName = "General";
					}
				}
				// The member list is updated before the row is mapped, so clicking the new empty
				// row opens this same newItem object.
				PhonebookActivity.currentPhonebook.members.add(newItem);
				Preference newPreference = new Preference(getActivity());
				addClickWatcher(newPreference);
				newPreference.setTitle("");
				newPreference.setSummary("");
				preferenceMap.put(newPreference, newItem);
				addNewSubElement(newPreference, groupPhonebookMembers, true);
				return true;
			}
		});
		ArrayList<Phonebook> members = PhonebookActivity.currentPhonebook.members;
		// Three layouts are possible. With grouping off, only the single-entry fields show. With
		// grouping on and more than one member, only the member rows show. With grouping on and
		// exactly one member, the fields show along with an empty member category and the add
		// button.
		if (!this.grouped)
		{
			getPreferenceScreen().removePreference(this.groupPhonebookMembers);
			getPreferenceScreen().removePreference(this.groupPhonebookAdd);
		}
		else if (members.size() > 1)
		{
			getPreferenceScreen().removePreference(this.groupPhonebookHeader);
			getPreferenceScreen().removePreference(listPhonebookSIP);
			getPreferenceScreen().removePreference(listPhonebookSpeedDial);
			getPreferenceScreen().removePreference(listPhonebookType);
			getPreferenceScreen().removePreference(textPhonebookCallerID);
			getPreferenceScreen().removePreference(textPhonebookNote);
			getPreferenceScreen().removePreference(textPhonebookNumber);
			
			int counter = 0;
			// The loop variable is unused and counter indexes members. When groups differ, the
			// title gains the group in parentheses, for example "title   (groupName)".
			for (@SuppressWarnings("unused") Phonebook ignore: members)
			{
		   		Preference newPreference = new Preference(getActivity());
				addClickWatcher(newPreference);
				if (!PhonebookActivity.currentPhonebook.allSameGroup())
				{
					newPreference.setTitle(members.get(counter).getTitle() + "   (" + members.get(counter).groupName + ")");
				}
				else
				{
					newPreference.setTitle(members.get(counter).getTitle());
				}
				newPreference.setSummary(members.get(counter).getSummary());
				preferenceMap.put(newPreference, members.get(counter));
		    	addExistingSubElement(newPreference, this.groupPhonebookMembers);
				counter++;
			}
			// The number field was removed above, so its empty check is switched off.
			this.emptyPhone.setActive(false);
		}
		this.disableWriteIfNeeded(29);
	}

	
	/**
	 * Runs only when currentPhonebook has exactly one member. It copies the saved widget values
	 * into that entry, then replaces the fields with one row for it, giving the same layout as a
	 * multi-member entry.
	 */
	private void readOneAndOnly()
	{
		SharedPreferences md = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		Phonebook book = PhonebookActivity.currentPhonebook;
		if (book.members.size() != 1) return;
		book.speeddial = md.getString("listPhonebookSpeedDial", "");
		// Anything that is not a "*" code, such as "Not Assigned", is stored as an empty speed
		// dial.
		if (!book.speeddial.startsWith("*"))
		{
			book.speeddial = "";
		}
		String listV = md.getString("listPhonebookType", "0");
		// Type "0" keeps the typed number with sipID 0. Otherwise the number is cleared and sipID
		// comes from a reverse lookup of the selected URI, or stays 0 when nothing is selected.
		if (listV.equals("0"))
		{
			book.number = new PhoneNumber(md.getString("textPhonebookNumber", ""));
			book.sipID = 0;
		}
		else
		{
			book.number = new PhoneNumber("");
			String sipIndex = md.getString("listPhonebookSIP", "");
			if (sipIndex.length() > 0)
			{
				book.sipID = SystemTypes.getInstance().uris.reverse(sipIndex);
			}
			else
			{
				book.sipID = 0;
			}
		}
		book.callerID = new PhoneNumber(md.getString("textPhonebookCallerID", ""));
		book.note = md.getString("textPhonebookNote", "");
		
		getPreferenceScreen().removePreference(this.groupPhonebookHeader);
		getPreferenceScreen().removePreference(listPhonebookSIP);
		getPreferenceScreen().removePreference(listPhonebookSpeedDial);
		getPreferenceScreen().removePreference(listPhonebookType);
		getPreferenceScreen().removePreference(textPhonebookCallerID);
		getPreferenceScreen().removePreference(textPhonebookNote);
		getPreferenceScreen().removePreference(textPhonebookNumber);
		Preference newPreference = new Preference(getActivity());
		addClickWatcher(newPreference);
		newPreference.setTitle(PhonebookActivity.currentPhonebook.getTitle());
		newPreference.setSummary(PhonebookActivity.currentPhonebook.getSummary());
		// The row maps to currentPhonebook itself, which is the object deleteObject later compares
		// with isMatch when choosing a new primary.
		preferenceMap.put(newPreference, PhonebookActivity.currentPhonebook);
    	addExistingSubElement(newPreference, this.groupPhonebookMembers);
		this.emptyPhone.setActive(false);
	}
	
	
	/**
	 * Attaches the handler that opens a member row. It passes the member category, the row, this
	 * fragment and the row's Phonebook to MultipleActivityBase.setValues, then starts
	 * PhonebookMemberActivity. The handler returns false.
	 */
	private void addClickWatcher(Preference preference)
	{
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference myPreference)
			{
				try
				{
					Phonebook snapshot = preferenceMap.get(myPreference);
					if (!snapshot.newPiece)
					{
						// Only rows for members that already existed reset smoothScrollPosition to
						// -1.
						smoothScrollPosition = -1;
					}
					if (snapshot != null)
					{
						MultipleActivityBase.setValues(groupPhonebookMembers, myPreference, PhonebookEditorFragment.this, PhonebookEditorFragment.this, snapshot.newPiece, snapshot);
						Intent i = new Intent(OS.appContext, PhonebookMemberActivity.class);
						getActivity().startActivity(i);
						OS.enterAnimation(PhonebookEditorFragment.this.getActivity());
					}
				}
				catch (Exception ex)
				{
					
				}
				return false;
			}
		});
	}
	
	
	/**
	 * Offers "Not Assigned" followed by codes *7501 to *7599 (99 codes, since the upper bound is
	 * exclusive) that the system phonebook does not already use. The entry's own current code is
	 * always kept, even though it is in use. Entries and values are the same strings.
	 */
	public void fillSpeedDials(ListPreference list, String value)
	{
		ArrayList<String> oList = new ArrayList<String>();
		oList.add("Not Assigned");
		for (int index = 7501; index < 7600; index++)
		{
			String key = "*" + index;
			if (!SystemTypes.getInstance().phonebook.containsSpeedDial(key) || key.equals(value))
			{
				oList.add(key);
			}
		}
		String[] entryArray = new String[oList.size()];
		list.setEntries(oList.toArray(entryArray));
		list.setEntryValues(oList.toArray(entryArray));
		// A value without a leading "*" selects "Not Assigned", which confirmValidity compares
		// case-insensitively.
		if (value.startsWith("*"))
		{
			list.setValue(value);
			list.setSummary(value);
		}
		else
		{
			list.setValue("Not Assigned");
			list.setSummary("Not Assigned");
		}		
	}


	/**
	 * Rebuilds the group list from currentPhonebook's current group id and name, with the
	 * Independent option allowed.
	 */
	public void refillGroups()
	{
		fillGroups(this.listPhonebookGroup, PhonebookActivity.currentPhonebook.groupName, PhonebookActivity.currentPhonebook.groupID, true);
	}
	

	/**
	 * Entries are display names and values are group ids as strings. "[Independent]" with value -1
	 * is offered only when withIndependent is set and there is more than one member. A groupID of
	 * 0 forces the summary to "General" whatever value was passed in.
	 */
	public void fillGroups(ListPreference list, String value, int groupID, boolean withIndependent)
	{
		if (groupID == 0)
		{
			value = "General";
		}
		ArrayList<String> display = new ArrayList<String>();
		ArrayList<String> indexes = new ArrayList<String>();
		if (withIndependent && PhonebookActivity.currentPhonebook.members.size() > 1)
		{
			display.add("[Independent]");
			indexes.add("-1");
		}

		display.add("General");
		indexes.add("0");
		
		for (int index = 0; index < SystemTypes.getInstance().phoneGroup.size(); index++)
		{
			PhoneGroup one = SystemTypes.getInstance().phoneGroup.getPhoneGroup(index);
			display.add(one.name);
			indexes.add(String.valueOf(one.id));
		}
		list.setEntries(display.toArray(new String[display.size()]));
		list.setEntryValues(indexes.toArray(new String[display.size()]));
		// Selection: a single member, or no Independent option, uses groupID. Members that all
		// share one group also use groupID. Mixed groups select -1, for example two members in
		// different groups show "[Independent]".
		if ((!withIndependent) || (PhonebookActivity.currentPhonebook.members.size() == 1))
		{
			list.setValue(String.valueOf(groupID));
			list.setSummary(value);
		}
		else if (PhonebookActivity.currentPhonebook.allSameGroup())
		{
			list.setValue(String.valueOf(groupID));
			list.setSummary(value);
		}
		else
		{
			list.setValue("-1");
			list.setSummary("[Independent]");
		}
	}


	/**
	 * Copies nameChanged onto the entry before the checks. A SIP entry (type "1") needs both a URI
	 * and an assigned speed dial. A grouped new entry needs a name that is not yet in uniqueNames,
	 * compared in lower case. Only then are the base class checks run.
	 */
	@Override
	public boolean confirmValidity()
	{
		PhonebookActivity.currentPhonebook.nameChanged = this.nameChanged;
		if (this.listPhonebookType.getValue().equals("1"))
		{
			if (this.listPhonebookSIP.getValue().equalsIgnoreCase("<None>"))
			{
				showError("You must select a SIP URI");
				return false;
			}
			if (this.listPhonebookSpeedDial.getValue().equalsIgnoreCase("not assigned"))
			{
				showError("You must assign a Speeddial for a SIP entry");
				return false;
			}
		}
		if (this.grouped && this.duplicateCheck)
		{
			if (PhonebookActivity.uniqueNames.containsKey(this.textPhonebookName.getText().toLowerCase()))
			{
				showError("'%0' is already used", this.textPhonebookName.getText());
				return false;
			}
		}
		return super.confirmValidity();
	}


	/**
	 * Removes the row's Phonebook from the members. If it matched the current primary, the first
	 * remaining member is made primary and becomes currentPhonebook, so the shared reference never
	 * points at a removed member.
	 */
	public void deleteObject(Preference preference, boolean redraw)
	{
		Phonebook snapshot = this.preferenceMap.get(preference);
		PhonebookActivity.currentPhonebook.members.remove(snapshot);
		if (snapshot.isMatch(PhonebookActivity.currentPhonebook))
		{
			Phonebook newPrimary = PhonebookActivity.currentPhonebook.members.get(0);
			newPrimary.makePrimary(PhonebookActivity.currentPhonebook);
			PhonebookActivity.currentPhonebook = newPrimary;
		}
		this.preferenceMap.remove(preference);
		this.groupPhonebookMembers.removePreference(preference);
		// membersChanged and the checkmark are set only for members whose notSynchronized flag is
		// clear.
		if (!snapshot.notSynchronized)
		{
			this.membersChanged = true;
			showCheckmark();
		}
		// With one member left, the row shown is the only mapping left; it is removed and the
		// single-entry fields are refilled from the surviving primary.
		if (PhonebookActivity.currentPhonebook.members.size() == 1)
		{
			Set<Preference> oldKeys = this.preferenceMap.keySet();
			Preference last = oldKeys.iterator().next();
			this.preferenceMap.clear();
			this.groupPhonebookMembers.removePreference(last);
			SharedPreferences md = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			SharedPreferences.Editor ed = md.edit();
			fillSpecifics(PhonebookActivity.currentPhonebook, ed);
			ed.commit();
		}
	}


	/**
	 * Re-adds the shared fields and writes note, number and caller ID into both the editor and the
	 * widgets, so shared preferences match what is on screen. The type shown comes from sipID: 0
	 * means phone type at index 0 with the number field, and any other value means SIP at index 1
	 * with the URI list.
	 */
	private void fillSpecifics(Phonebook book, SharedPreferences.Editor ed)
	{
		getPreferenceScreen().addPreference(this.groupPhonebookHeader);
		getPreferenceScreen().addPreference(this.listPhonebookSpeedDial);
		getPreferenceScreen().addPreference(this.listPhonebookType);
		getPreferenceScreen().addPreference(this.listPhonebookGroup);
		getPreferenceScreen().addPreference(this.textPhonebookCallerID);
		getPreferenceScreen().addPreference(this.textPhonebookNote);
		ed.putString("textPhonebookNote", book.note);
		this.textPhonebookNote.setText(book.note);
		this.textPhonebookNote.setSummary(withNone(book.note));
		fillSpeedDials(this.listPhonebookSpeedDial, book.speeddial);
		fillGroups(this.listPhonebookGroup, book.groupName, book.groupID, true);
		String[] typeList = getActivity().getResources().getStringArray(R.array.array_phonebook_type_human);
		if (book.sipID == 0)
		{
			getPreferenceScreen().addPreference(this.textPhonebookNumber);
			getPreferenceScreen().removePreference(this.listPhonebookSIP);
			this.emptyPhone.setActive(true);
			ed.putString("textPhonebookNumber", book.number.getNumber());
			this.textPhonebookNumber.setText(book.number.getNumber());
			this.textPhonebookNumber.setSummary(this.getPhoneSummary(book.number));
			this.listPhonebookType.setSummary(typeList[0]);
			this.listPhonebookType.setValueIndex(0);
		}
		else
		{
			getPreferenceScreen().addPreference(this.listPhonebookSIP);
			getPreferenceScreen().removePreference(this.textPhonebookNumber);
			this.emptyPhone.setActive(false);
			// The URI list is filled with the entry's sipID selected and an extra "+<None>" item,
			// whose value confirmValidity rejects for SIP entries.
			SystemTypes.getInstance().uris.fillPreference(this.listPhonebookSIP, book.sipID, new String[] { "+<None>" });
			this.listPhonebookType.setSummary(typeList[1]);
			this.listPhonebookType.setValueIndex(1);
		}
		ed.putString("textPhonebookCallerID", book.callerID.getNumber());
		this.textPhonebookCallerID.setText(book.callerID.getNumber());
		this.textPhonebookCallerID.setSummary(this.getPhoneSummary(book.callerID));
	}
}
