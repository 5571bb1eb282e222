package com.belsatec.voipconsole;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity listing phonebook entries, either one row per entry or, when grouped, one row per name
 * ignoring case. Each row holds five strings: name, number or count, an unused field, a color (set
 * only on grouped multi-number rows), and the entry's unique ID as text.
 */
public class PhonebookActivity extends ViewActivity implements PrerequisitesListener {
	//CUSTOM CLASSES
	public static Phonebook currentPhonebook = null;
	/**
	 * Rebuilt on every list refresh. Keys are lowercased names, grouped or not; the import path
	 * looks names up in lowercase.
	 */
	public static HashMap<String, Phonebook> uniqueNames = new HashMap<>();

	//CONSTANTS
	static int FILTER_ALL = -1;
	private boolean grouped = false;

	// OBJECTS
	private Phonebook deletePhonebook = null;
	/**
	 * 0 is a phonebook save and 1 a delete, set by removeMember; saveSucceeded routes on this
	 * value. For filter saves it also picks the toast wording.
	 */
	private int saveType = 0;
	private AlertDialog duplicateDialog = null;
	/**
	 * Entries created in the current save; added to the free-version daily counter when the save
	 * succeeds.
	 */
	private int newlyAdded = 0;

	//WIDGETS
	 private SubMenu filterMenu = null;
	private SubMenu callMenu = null;

	//PRIMITIVES
	private String filterName = "All";
	private int filterIndex = FILTER_ALL;
	/**
	 * Copy of the number held while the call permission request, code 3, is pending.
	 */
	private PhoneNumber numberToCall = null;


	//CREATE THE ACTIVITY
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//MAKE SURE WE SHOULD CONTINUE THE CREATION PROCESS
		if (RestarterActivity.restart)
			return;

		setContentView(R.layout.activity_item_list);
		collection = SystemTypes.getInstance().phonebook;
		elementType = 29;
		menuID = R.menu.phonebook;
		contextMenuID = R.menu.phonebook_context;
		errorName = "Phonebook";
		createListView(R.id.listServers);
		setTitle("Phonebook");

		//GET THE STATE OF GROUPING
		grouped = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("groupPhonebook", false);

		//MAKE SURE WE HAVE THE PHONEBOOK OBJECTS AVAILABLE
		requestSucceeded(SystemTypes.getInstance().phonebook);
	}
	
	//CREATE THE PHONEBOOK ADAPTER
	@Override
	public BaseAdapter createAdapter(int rowLayout) {
		return new ItemListAdapter(this, list);
	}
	
	////////////////////////////////////////////////////
	////////////////SAVE METHODS////////////////////////
	////////////////////////////////////////////////////
	//CALL THE APPROPRIATE METHOD TO SAVE THE PHONEBOOK CHANGES
	@Override
	protected void saveChanges() {
		//REDIRECT TO THE FILTER SAVE METHOD IF A FILTER IS BEING EDITED
		if (FilterActivity.stack.peek() != null) 
			FilterActivity.saveChangesStatic(this);
		
		//SAVING PHONEBOOK ENTRIES
		else {
			//RESET
			saveType = 0;
			newlyAdded = 0;

			//SAVING A SINGLE PHONEBOOK ENTRY
			if (currentPhonebook.members.size() == 0) {
				//THIS IS DIRECTLY EDITING THE PHONEBOOK ENTRY
				Phonebook temp = (Phonebook) SystemTypes.getInstance().phonebook.getObjectByUniqueID(currentPhonebook.getUniqueID());
				// Only a different collection object with the same unique ID is updated from the
				// edited copy.
				if (temp != null && temp != currentPhonebook)
					temp.copy(currentPhonebook);

				//ADD TO LOCAL COLLECTION LIST IF IT'S A NEW ENTRY
				if (currentPhonebook.id == 0)
					SystemTypes.getInstance().phonebook.addMember(currentPhonebook);

				//TELL THE PHONEBOOK OBJECTS TO SEND TO VOIP.MS
				currentPhonebook.sendPhonebook(this, true, null);

				//CHANGE THE OBJECT COUNTER
				if (currentPhonebook.id == 0)
					newlyAdded++;
			}


			//NOTIFY THE MEMBERSHIP OBJECTS
			else {
				// true is passed on the first queued add, update or delete only. Every later
				// request in this save passes false, matching the call-multi-save-once rule in
				// removeMember.
				boolean multiSave = true;

				for (int i = 0; i < currentPhonebook.members.size(); i++) {
					Phonebook member = currentPhonebook.members.get(i);

					//UPDATE THE GROUP PROPERTY
					if (currentPhonebook.groupSame) {
						member.groupID = currentPhonebook.groupID;
						member.groupName = currentPhonebook.groupName;
					}

					//ITERATE THROUGH THE ORIGINAL MEMBERS LIST
					Phonebook currentMember;
					// Matched originals are removed, so what remains in originalMembers after the
					// outer loop are numbers dropped in the editor; they are deleted below.
					// Removing at j is safe only because the loop breaks right after.
					for (int j=0; j<currentPhonebook.originalMembers.size(); j++) {
						currentMember = currentPhonebook.originalMembers.get(j);

						//CHECK FOR A MATCH
						if (member.isMatch(currentMember)) {
							//WE FOUND IT SO WE'RE DONE WITH THIS ENTRY
							currentPhonebook.originalMembers.remove(j);
							break;
						}
					}

					//SEND THE PHONEBOOK INFO ONLY IF IT WAS DIRECTLY CHANGED OR NAME OR GROUP CHANGE
					if (member.changed || currentPhonebook.nameChanged || currentPhonebook.groupSame) {
						//UPDATE THE NAME
						member.name = currentPhonebook.name;

						//GRAB THE CURRENT COLLECTION MEMBER SO WE CAN UPDATE IT
						Phonebook temp = (Phonebook) SystemTypes.getInstance().phonebook.getObjectByUniqueID(member.getUniqueID());
						// An existing collection entry is updated in place; a new member with id 0
						// has none and is added below.
						if (temp != null)
							temp.copy(member);

						//ADD TO LOCAL COLLECTION LIST IF IT'S A NEW ENTRY
						if (member.id == 0)
							SystemTypes.getInstance().phonebook.addMember(member);

						//TELL THE INDIVIDUAL MEMBER OBJECT TO SEND TO VOIP.MS
						member.sendPhonebook(this, multiSave, null);

						//CHANGE THE OBJECT COUNTER
						if (member.id == 0)
							newlyAdded++;

						//CHANGE THE MULTISAVE FLAG - COUNTS AS AN EXISTING ELEMENT
						multiSave = false;
					}
				}
				//WE'RE GETTING RID OF SOME ENTRIES, SO REMOVE THEN
				for (int i=0; i<currentPhonebook.originalMembers.size(); i++) {
					//GET THE ORIGINAL MEMBER TO BE DELETED
					Phonebook member = currentPhonebook.originalMembers.get(i);

					//REMOVE THE ENTRY
					member.removePhonebook(this, multiSave);

					//CHANGE THE MULTISAVE FLAG
					multiSave = false;

					//UPDATE THE LOCAL COLLECTION
					//MAKE SURE IT EXISTS BEFORE ATTEMPTING TO REMOVE IT
					Phonebook temp = (Phonebook) SystemTypes.getInstance().phonebook.getObjectByUniqueID(member.getUniqueID());
					// The entry may already be absent locally.
					if (temp != null)
						SystemTypes.getInstance().phonebook.removeMember(temp);
				}
			}

			//CALL THE OBJECT COLLECTION
			requests.executeSaveTasks();
		}
	}

	//REQUEST WAS SUCCESSFUL
	@Override
	public void saveSucceeded(JSONObject response) {
		//CHECK TO SEE IF WE ARE PROCESSING A FILTER
		if (response.has("filtering")) {
			//GRAB THE ID BEFORE IT CHANGES
			int id;
			try {
				// Read before the response ID overwrites it; 0 marks a new filter. Any exception,
				// such as an empty stack, gives -1.
				id = FilterActivity.stack.peek().id;
			} catch (Exception e) {
				e.printStackTrace();
				id = -1;
			}

			String text = "Saved";
			// saveType here: 0 and 4 save, 1 ungroup, 2 group, 3 delete.
			switch (saveType) {
				case 0:
				case 4:
					//STORE THE NEW ID AND ADD A NEW FILTER TO THE COLLECTION
					try {
						FilterActivity.stack.peek().id = response.getInt("filtering");
						if (id == 0) {
							SystemTypes.getInstance().filters.addMember(FilterActivity.stack.peek());
							text = "Added";
						}
					} catch (JSONException e) { e.printStackTrace(); }
					break;
				case 1:
					text = "Ungrouped";
					break;
				case 2:
					text = "Grouped";
					break;
				case 3:
					text = "Deleted";
			}

			// Plural wording when nothing is left on the stack.
			if (FilterActivity.stack.peek() == null)
				showToast("Filters Sucessfully " + text);
			else
				showToast("Filter Successfully " + text);

			//DO A FULL OBJECT REFRESH IF WE ADDED A NEW ENTRY, CHANGED THE GROUPING OR THE FILTER IS GROUPED
			//OTHERWISE, DO A SUCCESSFUL UPDATE
			if (id == 0 || saveType > 0 || FilterActivity.stack.peek().grouped ||
					saveType == 4)
				SystemTypes.getInstance().filters.requestFull(this);

			else {
				SystemTypes.getInstance().filters.updateValue(FilterActivity.stack.peek());
				requestSucceeded(SystemTypes.getInstance().filters);
			}
			// Popped last because the branches above still read the filter on top of the stack.
			FilterActivity.stack.pop();
		}

		//PHONEBOOK UPDATE
		else if (saveType == 0) {
			//INCREMENT THE TOTALPHONEBOOKS COUNTER
			if (!Values.ver.equals(Values.vrr)) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
				// Example: 3 already counted plus 2 new entries stores 5.
				int diff = pref.getInt("totalPhonebooks", 0);
				pref.edit().putInt("totalPhonebooks", diff + newlyAdded).commit();
			}

			//ADD A NEW ENTRY TO THE COLLECTION
			String text = "Added";
			// id 0 means the entry was new; new entries trigger a full reload, edits only rebuild
			// the list.
			int id = currentPhonebook.id;
			if (id == 0)
				SystemTypes.getInstance().phonebook.addMember(currentPhonebook);
			else
				text = "Saved";
			showToast("Phonebook Successfully " + text);

			//UPDATE THE LIST
			if (id == 0) {
				SystemTypes.getInstance().phonebook.requestFull(this);
			}
			else
				requestSucceeded(SystemTypes.getInstance().phonebook);

			//REFRESH CONTACTS ACTIVITY
			MainActivity.getInstance().readContacts();
		}

		else
			memberSuccessfullyDeleted();
	}
	
	//REQUEST FAILED
	@Override
	public void saveFailed(boolean relaunchEditor) {
		// Either reopens the editor or shows the spinner while the full phonebook is requested
		// again.
		if (relaunchEditor)
			reLaunchEditor(PhonebookEditorActivity.class);
		else {
			busy.showSpinner(true);
			SystemTypes.getInstance().phonebook.requestFull(this);
		}
	}
	
	
	////////////////////////////////////////////////////
	//////////////////LOAD METHODS//////////////////////
	////////////////////////////////////////////////////
	//REQUEST WAS SUCCESSFUL
	@Override
  public void requestSucceeded(CollectionBase collection) {
  	super.requestSucceeded(collection);

  	//SORT THE PHONEBOOK
  	SystemTypes.getInstance().phonebook.sort();

  	//CLEAR THE LIST
  	list.clear();
  	// Cleared with list so entries from a previous filter never linger.
  	uniqueNames.clear();

  	//CHECK TO SEE IF WE ARE GROUPING THE NAMES
  	if (grouped) {
  		// Keeps the first-seen order of the sorted collection, which the map alone does not keep.
  		ArrayList<String> names = new ArrayList<>();

  		//ADD THE FILTERED MEMBERS TO THE MAP
  		for (int i=0; i<SystemTypes.getInstance().phonebook.size(); i++) {
				Phonebook phonebook = SystemTypes.getInstance().phonebook.getPhonebook(i);

				//CHECK THE TYPE TO SEE IF WE NEED TO ADD IT TO LIST
				if (phonebook.matchFilter(filterIndex) && !uniqueNames.containsKey(phonebook.name.toLowerCase())) {
					uniqueNames.put(phonebook.name.toLowerCase(), phonebook);
					names.add(phonebook.name.toLowerCase());

				}
			}

			//CONVERT THE COLLECTION TO A LIST
			for (int i=0; i<names.size(); i++) {
				Phonebook phonebook = uniqueNames.get(names.get(i));

  			if (phonebook.matchFilter(filterIndex)) {
  				//CHECK TO SEE IF WE HAVE CHILDREN
					//THE PARENT HASN'T BEEN ADDED TO THE LIST YET
  				Phonebook group = phonebook.findMembers(false, false);
  				// Fewer than two numbers shows as an ordinary row. Otherwise a summary row such as
  				// "3 Numbers", with the cyan color that marks it as grouped.
  				if (group.members.size() < 2)
  					addRow(group);
  				else {
  					ArrayList<String> fields = new ArrayList<>();
  					fields.add(group.name);
  					fields.add(Msg.format("%0 Numbers", group.members.size()));
  					// Field 2 stays empty; field 3 carries the color.
  					fields.add("");
						fields.add(Integer.toString(Values.textColorCyan));
						fields.add(Integer.toString(group.getUniqueID()));

						list.add(fields);
					}
				}
  		}
  	}

  	//CHECK TO SEE IF WE SHOW ALL THE JOINED PHONEBOOK ENTRIES
  	else {
			for (int i = 0; i < SystemTypes.getInstance().phonebook.size(); i++) {
				//GET THE OBJECT
				Phonebook phonebook = SystemTypes.getInstance().phonebook.getPhonebook(i);

				//CHECK TO SEE IF WE SHOULD ADD THIS TO THE LIST
				if (phonebook.matchFilter(filterIndex)) {
					addRow(phonebook);

					if (!uniqueNames.containsKey(phonebook.name.toLowerCase()))
						uniqueNames.put(phonebook.name.toLowerCase(), phonebook);
				}
			}
		}

	  //NOTIFY THE LIST AND SPINNER
	  listAdapter.notifyDataSetChanged();
	  busy.showSpinner(false);
	  refreshOrphans();
  }

  //ADD A SINGLE ROW
	private void addRow(Phonebook phonebook) {
		ArrayList<String> fields = new ArrayList<>();
		fields.add(phonebook.name);

		//SHOW SIP NUMBER FOR PHONEBOOK
		if (phonebook.sipID > 0)
			fields.add(Msg.format("SIP: %0",
					SystemTypes.getInstance().uris.find(phonebook.sipID)));
		else
			fields.add(phonebook.number.getNumber());
		// An empty field 3 tells onCreateContextMenu this row is not grouped.
		fields.add("");
		fields.add("");
		// Field 4 is parsed back to the unique ID by the context menu, edit and delete.
		fields.add(Integer.toString(phonebook.getUniqueID()));

		list.add(fields);
	}
	
	////////////////////////////////////////////////////
	////////////////CONTEXTMENU METHODS/////////////////
	////////////////////////////////////////////////////
	//SETUP THE PHONEBOOK CONTEXTMENU
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		//GRAB THE SPECIFIC ENTRY THAT WAS LONG CLICKED
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		//A COLOR IN THE FOURTH FIELD MARKS A GROUPED ROW
		boolean group = !list.get(info.position).get(3).isEmpty();

		//DON'T NEED ABILITY TO FIND
		menu.removeItem(R.id.action_find);

		//FIND THE CORRECT PHONEBOOK
		int id = Integer.parseInt(list.get(info.position).get(4));
		// Set here so the call actions in executeMenu dial from this entry.
		currentPhonebook = (Phonebook) SystemTypes.getInstance().phonebook.getObjectByUniqueID(id);

		//CHECK IF WE ARE A GROUP OR NOT
		if (group) {
			//GET THE MEMBERS
			currentPhonebook.findMembers(false, true);

			//REMOVE THE SINGLE CALL AND ONLY SHOW THE LIST
			menu.removeItem(R.id.action_call);

			//SET THE TITLE AND OTHER INFO FOR THE LISTING
			MenuItem item = menu.findItem(R.id.action_call_list);
			item.setTitle("Call " + currentPhonebook.name);

			//SETUP THE SUBMENU
			callMenu = item.getSubMenu();
			callMenu.clear();

			//ADD THE MEMBERS TO THE SUBMENU LIST
			if (callMenu != null) {
				for (int i=0; i<currentPhonebook.members.size(); i++) {
					String note = currentPhonebook.members.get(i).note;
					String number = currentPhonebook.members.get(i).number.getNumber();

					// A blank note shows just the number.
					if (note.trim().length() == 0)
						createCallSubMenu(callMenu, i, number);
					else
						createCallSubMenu(callMenu, i, note + "  -  " + number);
				}
			}
		}
		else {
			//REMOVE THE CALL LIST
			menu.removeItem(R.id.action_call_list);

			//SET THE TITLE AND OTHER INFO FOR THE LISTING
			MenuItem item = menu.findItem(R.id.action_call);
			item.setTitle("Call " + currentPhonebook.name);
		}
	}

	//CREATE THE SUBMENU
	private void createCallSubMenu(SubMenu subMenu, int index, String title) {
		// Item ID is sub_menu_phone plus the member index. executeMenu maps it back and accepts
		// only offsets 0 to 24.
		subMenu.add(0, R.id.sub_menu_phone + index, index, title);
	}
	
	
	//EXECUTE THE CONTEXTMENU
	@Override
	public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
		//PHONEBOOK SPECIFIC
		switch (id) {
		// checkLimit counts the addition against the daily free limit before the editor opens.
		case R.id.action_add:
			//CHECK THE FREE VERSION LIMIT
			if (!checkLimit(this))
				return;

			currentPhonebook = new Phonebook();
			//NOTIFY THE EDITOR THAT IT'S FOR PHONEBOOK
			HashMap<String, String> map = new HashMap<>();
			map.put("title", "Add Phonebook");
			launchActivity(PhonebookEditorActivity.class, map);
			break;

		case R.id.action_edit:
			//FIND THE PHONEBOOK OBJECT
			int uniqueID = Integer.parseInt(list.get(position).get(4));
			currentPhonebook = (Phonebook) SystemTypes.getInstance().phonebook.getObjectByUniqueID(uniqueID);

			//SAVE THE CURRENT VALUES FOR COMPARISON LATER
			currentPhonebook.originalSelf = new Phonebook(currentPhonebook);

			//CLEAR THE MEMBERS FROM CURRENT PHONEBOOK ENTRY
			currentPhonebook.clear();

			//LAUNCH THE EDIT ACTIVITY
			launchActivity(PhonebookEditorActivity.class);
			break;

		case R.id.action_refresh:
			refreshPhonebooks();
			break;
			
		case R.id.action_call:
			makeACall(currentPhonebook.number);
			break;
    		
		case R.id.action_import:
			//CHECK THE VERSION TYPE
			if (!Values.ver.equals(Values.vrr))
				Alerts.ok("Importing phonebook entries from Android is only available in the PRO version of the app", "Requires PRO Version", this);

			//MAKE SURE WE HAVE PERMISSION TO THE CONTACTS
			else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				// The system dialog is requested only while Android reports a rationale can be
				// shown; when it reports false, the denial message is shown instead.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, 1);
				else
					Alerts.ok("You have permanently denied access to Contacts. To fix this, you must go the Apps section of your device's settings and MANUALLY give VoIP.ms Console permission to access Contacts.",
							"Access Denied", this);
			}

			//LAUNCH
			else
				importContacts();
			break;

		case R.id.action_group:
			groupOrUngroup();
			break;

		case R.id.action_filter:
			createFiltersFromPhonebook();
			break;

		case R.id.action_sort_by_name:
			// Sort order 1 is by name, 0 by number.
			setSortOrder(1);
			break;

		case R.id.action_sort_by_number:
			setSortOrder(0);
			break;
		}

		//FILTER SELECTIONS
		if (id >= R.id.filter_menu && id <= R.id.filter_menu + 24)
			applyFilter(item, id);

		//SUBMENUS
		if (id >= R.id.sub_menu_phone && id <= R.id.sub_menu_phone + 24) {
			// Offset 0 to 24 maps straight to an index in currentPhonebook.members.
			int index = id - R.id.sub_menu_phone;
			makeACall(currentPhonebook.members.get(index).number);
		}

		//PERFORM THE DEFAULT
		super.executeMenu(id, position, isContext, item);
	}

	//APPLY THE FILTER TO THE PHONEBOOK LIST
	private void applyFilter(MenuItem item, int viewID) {
		// Offsets: 0 All, 1 General (group ID 0), 2 and up one per phone group in menu order.
		int index = viewID - R.id.filter_menu;

		//ALL ENTRIES
		if (index == 0) {
			updateSelectedFilter("All", FILTER_ALL);
			setTitle("Phonebook");
		}

		//GENERAL PHONEBOOK (NO GROUP)
		else if (index == 1) {
			updateSelectedFilter("General", 0);
			setTitle("[" + filterName + "]");
		}

		//APPLY ONE OF THE SPECIFIC PHONE GROUP FILTERS
		else {
			//GRAB THE NAME OF THE ITEM TO SEE WHAT FILTER TO APPLY
			String name = item.getTitle().toString();
			// Phone groups are resolved by the menu title text.
			updateSelectedFilter(name, SystemTypes.getInstance().phoneGroup.getID(name));
			setTitle("[" + filterName + "]");
		}

		//REFRESH THE LIST
		requestSucceeded(SystemTypes.getInstance().phonebook);
	}
	
	private void importContacts() {
		launchActivity(AndroidContactActivity.class, 7777);
	}

	//SHOW YOU ARE ATTEMPTING TO ADD A FILTER FROM PHONEBOOK ENTRY
	private void createFiltersFromPhonebook() {
		//DEFINE MAPS
		HashMap<Filter, Boolean> matches = new HashMap<>();
		HashMap<Filter, Boolean> fallbacks = new HashMap<>();

		//ITERATE THROUGH FILTERS AND CHECK FOR MATCHES
		for (int i=0; i<SystemTypes.getInstance().filters.size(); i++) {
			//GET THE FILTER OBJECT
			Filter filter = SystemTypes.getInstance().filters.getFilter(i);

			//GET THE CALLER ID
			String callerID = filter.callerID.getRaw();
			// A leading "*" on a filter caller ID is ignored when comparing numbers.
			if (callerID.startsWith("*"))
				callerID = callerID.substring(1);

			//CHECK MULTIPLE NUMBERS
			if (currentPhonebook.members.size() > 0) {
				// Only filters with no number match fall through to the name check.
				boolean partialmatches = false;

				for (int j=0; j<currentPhonebook.members.size(); j++) {
					//ADD IF WE MATCH A NUMBER
					if (callerID.equals(currentPhonebook.members.get(j).number.getRaw())) {
						matches.put(filter, true);
						partialmatches = true;
					}
				}

				//WE FOUND PARTIAL MATCHES
				//MOVE ON TO THE NEXT FILTER
				if (partialmatches)
					continue;
			}

			//JUST CHECK THE N O R M A L   N U M B E R
			else if (callerID.equals(currentPhonebook.number.getRaw())) {
				matches.put(filter, true);
				continue;
			}

			//CHECK THE NAMES
			if (filter.name.equalsIgnoreCase(currentPhonebook.name))
				fallbacks.put(filter, true);
		}

		//WE HAVE NUMBERS THAT MATCH
		if (matches.size() > 0) {
			//NOW CHECK THE MEMBER CASE
			//ONLY NOTIFY IF EXISTING COUNT EQUALS THE MEMBER COUNT
			if (currentPhonebook.members.size() > 0) {
				// matches counts filters, not numbers. Example: 3 members and 3 matching filters
				// means every number is taken to have a filter.
				if (matches.size() == currentPhonebook.members.size())
					Alerts.ok("All of the numbers in this Phonebook entry are already Filters", "Nothing to do", this);

				else {
					//DETERMINE SINGULAR OR PLURAL TEXT
					final AlertDialog dialog;
					String tense = " has";
					String name = "a Filter";
					if (matches.size() != 1) {
						tense = "s have";
						name = "Filters";
					}
					dialog = Alerts.question(matches.size() + " phone number" + tense + " already been assigned to " + name +
							". Do you wish to add the missing entries?", "Filters Exist",
							this, true, "Yes", null,
							"No", null, "", null);
					// The positive button's listener is replaced; it dismisses the dialog itself
					// before opening the filter editor.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							createFilters(matches);
						}
					});
				}
			}

			//NO MEMBERS, SO NOTIFY
			else
				Alerts.ok("This Phonebook entry is already a Filter", "Nothing to do", this);
		}

		//NO MATCHES, BUT WE HAVE NAME CHECKS
		else if (fallbacks.size() > 0) {
			//MERGE THE NAME MATCHES AND ASK IF WE SHOULD COMBINE THEM
			matches.putAll(fallbacks);
			final AlertDialog dialog;
			dialog = Alerts.question("Filters with the same name exist. Combine these numbers with them?",
					"Filters Exist", this, true, "Yes", null,
					"No", null, "", null);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					createFilters(matches);
				}
			});
		}

		//CREATE A NEW FILTER
		else {
			// matches is empty here, so createFilters starts a new Filter.
			createFilters(matches);
		}


	}

	//CREATE THE FILTERS FROM THE MATCHES MAP
	private void createFilters(HashMap<Filter, Boolean> matches) {
		//GET THE FIRST MATCH
		Iterator it = matches.keySet().iterator();
		Filter match = null;
		HashMap<String, Boolean> numbers = new HashMap<>();

		//LOOK FOR THE FIRST GROUPED MATCH AND ALL EXISTING NUMBERS
		while (it.hasNext()) {
			Filter filter = (Filter) it.next();

			// The choice keeps changing until a grouped filter is taken, then stays. Example:
			// non-grouped A, grouped B, grouped C in iteration order gives B. HashMap order is
			// unspecified, so with no grouped filter the last one seen wins.
			if (match == null || !match.grouped)
				match = filter;
			// Numbers already held by a matched filter are skipped in the Add prefills below.
			numbers.put(filter.callerID.getRaw(), true);
		}

		//CREATE THE PREFILLED GROUP
		HashMap<String, String> preFills = new HashMap<>();

		//CHECK FOR AN EXISTING NON GROUP FILTER
		Filter filter;
		if (match == null)
			filter = new Filter();
		else {
			filter = match;
			// Extending a non-grouped filter asks the editor to convert it.
			if (!filter.grouped)
				preFills.put("Convert", "1");
		}

		//SAVE THE ADDITIONS AND CALLERID
		if (currentPhonebook.members == null || currentPhonebook.members.size() == 0)
			filter.callerID = new PhoneNumber(currentPhonebook.number.getRaw());
		else
			filter.grouped = true;

		//SAVE THE SHARED NAME ONTO THE FILTER
		filter.name = filter.note = currentPhonebook.name;
		// Popped in saveSucceeded after a save, or in onActivityResult when the editor returns
		// Values.DONTSAVE.
		FilterActivity.stack.push(filter);

		//PREFILL
		preFills.put("displayCheck", "1");
		preFills.put("title", "Add Filter");

		//WE HAVE MEMBERS
		if (currentPhonebook.members != null) {
			// Additions holds the full member count while Add keys use member indexes, so skipped
			// numbers leave gaps. Example: Add0 and Add2 with Additions 3.
			preFills.put("Additions", String.valueOf(currentPhonebook.members.size()));
			for (int i=0; i<currentPhonebook.members.size(); i++) {
				Phonebook phonebook = currentPhonebook.members.get(i);

				if (!numbers.containsKey(phonebook.number.getRaw())) {
					// Format is name~note~number.
					preFills.put("Add" + i, currentPhonebook.name +
							"~" + phonebook.note + "~" + phonebook.number.getRaw());
				}
			}
		}

		Msg.print("");
		launchActivity(FilterEditorActivity.class, preFills, 1333);
	}

	//PERMISSION REQUESTED
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Request code 1 is the contacts import and 3 a call; both are requested in this class.
		switch (requestCode) {
			//GET CONTACTS
			case 1:
				//PERMISSION GRANTED
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Contacts are set up before the import opens.
					MainActivity.getInstance().setupContacts();
					importContacts();
				}

				else
					Alerts.ok("Without permission to access Contacts, the app cannot complete this request.",
							"Permission Denied", this);
				break;
		}

		//TAKE THE ACTION
		switch (requestCode) {
			//MAKE A PHONE CALL
			case 3:
				//PERMISSION GRANTED
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Retries the call with the number saved before the request.
					makeACall(numberToCall);
					break;
				}

				else
					Alerts.ok("Without permission to access the Phone, the app cannot make calls your device. " +
										"If you have permanently denied this permission, you'll need to manually grant it " +
										"from the App section of your device.",
							"Make Phone Call", this);
				break;
		}
	}

	//CHECK THE LIMITS FOR THE DEMO VERSION
	public static boolean checkLimit(Context context) {
		//ADD THE PHONEBOOK DETAILS IS LESS THAN 5 PER DAY
		if (!Values.ver.equals(Values.vrr)) {
			//GET THE VALUES
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			// yyyyMMdd gives one key per calendar day.
			String today = Converters.convertDateToString("yyyyMMdd", new Date());

			//CHECK LAST MONITOR DATE
			if (!pref.getString("lastPhonebookDate", today).equals(today))
				pref.edit().putString("lastPhonebookDate", today).putInt("totalPhonebooks", 1).commit();

			//CHECK LIMIT
			else {
				// Five per day: with 4 stored the add is allowed and 5 is stored; the next one is
				// refused.
				int diff = pref.getInt("totalPhonebooks", 0);

				//ALREADY REACHED PHONEBOOK LIMIT
				if (diff >= 5) {
					Alerts.ok("The FREE version of the app allows for a maximum of 5 phonebook additions per day",
							"Phonebook Limit Reached", context);
					return false;
				}

				//CHANGE VALUES
				pref.edit().putInt("totalPhonebooks", diff + 1).commit();
			}
		}

		//RETURN TRUE
		return true;
	}
	
	//REFRESH THE PHONEBOOK ENTRIES
	public void refreshPhonebooks() {
		//SHOW THE DIALOG AND NORMAL REFRESH RITES
		busy.showSpinner(true);
		SystemTypes.getInstance().phonebook.requestFull(this);
	}
	
	// PREREQUISITES HAVE BEEN MET, DETERMINE THE NEXT STEP
	@Override
	public void prerequisitesMet(boolean success) {
		SystemTypes.getInstance().getObject(SystemTypes.getInstance().phonebook, this);
	}

	@Override
	public String getDeleteName(int index) {
		//FIND THE PHONEBOOK ENTRY TO DELETE
		int id = Integer.parseInt(list.get(index).get(4));
		// Sets deletePhonebook, which removeMember and memberSuccessfullyDeleted read, so this
		// must run first.
		deletePhonebook = (Phonebook) SystemTypes.getInstance().phonebook.getObjectByUniqueID(id);
		// Replaced by the object whose members list holds the numbers to delete.
		deletePhonebook = deletePhonebook.findMembers(false, false);

		//ADD THE MEMBER COUNT TO THE NAME
		String name = deletePhonebook.name;
		if (deletePhonebook.members.size() > 0)
			name += Msg.format(" (with %0 members)", deletePhonebook.members.size());

		return name;
	}

	/**
	 * saveType 1 makes saveSucceeded end in memberSuccessfullyDeleted.
	 */
	@Override
	public void removeMember(int index) {
		//MARK THIS AS A DELETE SAVE
		saveType = 1;

		//CALL THE OBJECT COLLECTION - MAKE SURE TO CALL MULTI SAVE ONLY ONCE
		if (deletePhonebook.members.size() > 0) {
			boolean multiSave = true;

			//DELETE EACH MEMBER BY GROUP
			for (int i = 0; i < deletePhonebook.members.size(); i++) {
				Phonebook member = deletePhonebook.members.get(i);
				member.removePhonebook(this, multiSave);
				multiSave = false;
			}

			//EXECUTE THE SAVE COMMAND
			requests.executeSaveTasks();
		}

		//SINGLE OBJECT DELETE
		else
			deleteByID("delPhonebook", "phonebook", deletePhonebook.id);
	}

	//DELETE SUCCESSFUL
	@Override
	public void memberSuccessfullyDeleted() {
		String name = deletePhonebook.name;

		//DELETE ALL THE MEMBERS
		for (int i=0; i<deletePhonebook.members.size(); i++) {
			Phonebook member = deletePhonebook.members.get(i);
			// Members leave the local collection by ID before the parent entry.
			SystemTypes.getInstance().phonebook.deleteByID(member.id);
		}

		//DELETE THE ENTRY
		SystemTypes.getInstance().phonebook.deleteByID(deletePhonebook.id);
		showToast("Phonebook Successfully Deleted");
		requestSucceeded(SystemTypes.getInstance().phonebook);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//CREATE THE DEFAULT
		boolean returnValue = super.onCreateOptionsMenu(menu);

		//VERIFY THE GROUP TEXT IS CORRECT
		setGroupedMenu();

		//LIMIT OPTIONS FOR OTHER ADMINS
		if (SystemTypes.getInstance().rights.getRights(29) != 3) {
			//HIDE GROUPING AND IMPORTING
			MenuItem item = menu.findItem(R.id.action_group);
			if (item != null)
				item.setVisible(false);

			item = menu.findItem(R.id.action_import);
			if (item != null)
				item.setVisible(false);
		}

		//FILTERS
		filterMenu = menu.findItem(R.id.group_filter).getSubMenu();
		filterMenu.clear();

		//CREATE THE DEFAULT FILTERS
		if (filterMenu != null) {
			createSubMenu(filterMenu, 0, "All");
			createSubMenu(filterMenu, 1, "General");
			for (int i = 0; i < SystemTypes.getInstance().phoneGroup.size(); i++) {
				PhoneGroup group = SystemTypes.getInstance().phoneGroup.getPhoneGroup(i);
				// Menu offsets start at 2. executeMenu handles offsets up to 24, so at most 23
				// groups can be selected.
				createSubMenu(filterMenu, i + 2, group.name);
			}
		}

		//MARK THE SELECTED FILTER
		updateSelectedFilter(filterName, filterIndex);

		//RETURN OPTIONS VALUE

		return returnValue;
	}

	//CREATE THE FILTER SUBMENU
	private void createSubMenu(SubMenu subMenu, int position, String name) {
		MenuItem item = subMenu.add(0, R.id.filter_menu + position, position, name);
		item.setCheckable(true);
	}

	//CHANGE THE FILTER NAME AND CHECKED OPTIONS
	private void updateSelectedFilter(String name, int id) {
		//RESET THE OPTION IF NEEDED TO UNCHECKED
		for (int i=0; i<filterMenu.size(); i++) {
			String newName = filterMenu.getItem(i).getTitle().toString();
			if (newName == name)
				filterMenu.getItem(i).setChecked(true);
			else if (newName == filterName)
				filterMenu.getItem(i).setChecked(false);
		}

		//CHANGE THE NAME AND ID
		filterName = name;
		filterIndex = id;
	}

	//USE THE CORRECT GROUPED TEXT
	private void setGroupedMenu() {
		// Any exception is swallowed, leaving titles and enabled states as they were.
		try {
			MenuItem item = optionsMenu.findItem(R.id.action_group);

			if (grouped)
				item.setTitle("Separate Entries");
			else
				item.setTitle("One Entry Per Name");

			// Sorting is disabled while grouped; grouping forces name order.
			optionsMenu.findItem(R.id.action_sort_by_name).setEnabled(!grouped);
			optionsMenu.findItem(R.id.action_sort_by_number).setEnabled(!grouped);
		}
		catch (Exception e) { }
	}

	//GROUP OR UNGROUP THE LIST
	public void groupOrUngroup() {
		//GET THE VALUES
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Saved so onCreate restores the choice.
		grouped = !grouped;

		//SAVE
		pref.edit().putBoolean("groupPhonebook", grouped).commit();

		//UPDATE MENUS
		setGroupedMenu();

		//UPDATE LIST
		if (grouped)
			setSortOrder(1);

		requestSucceeded(null);
	}
	
	//PARSE THE ANDROID ACTIVITY RESULT ARRAY
	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a 7777 import returning 6666 is handled here; other results go to super.
		if (requestCode == 7777 && resultCode == 6666) {
			//GET THE STRING ARRAY FROM THE INTENT
			ArrayList<String> names = data.getStringArrayListExtra("IDs");
			
			//CONVERT THE STRINGS INTO A PHONEBOOK OBJECT
			if (names.size() > 1) {
				// The first string is the name; the check above needs at least one more string.
				currentPhonebook = new Phonebook(names);

				//NAME EXISTS? FIRST ENTRY IS ALWAYS NAME
				if (uniqueNames.containsKey(names.get(0).toLowerCase())) {
					// Replace and Merge answers come back through onClick.
					duplicateDialog = Alerts.question("This name already exists. How do you wish to handle this?", "Duplicate Name", this,
							true, "Replace", this, "Cancel", null,
							"Merge", this);
					return;
				}

				//LAUNCH THE ACTIVITY
				else {
					HashMap<String, String> map = new HashMap<>();
					map.put("displayCheck", "1");
					map.put("title", "Import Phonebook");
					map.put("noDuplicateCheck", "1");
					launchActivity(PhonebookEditorActivity.class, map);
				}
			}
		}
		//FILTERING
		else if (requestCode == 1333 && resultCode == Values.DONTSAVE) {
			// The filter pushed by createFilters is discarded, and super is skipped.
			FilterActivity.stack.pop();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  	//DETECT FOR IMPORTING
		if (dialog == duplicateDialog) {
			// Only the positive button means Replace; Merge opens the same editor without the
			// replace key.
			boolean replace = which == AlertDialog.BUTTON_POSITIVE;
			HashMap<String, String> map = new HashMap<>();
			map.put("displayCheck", "1");
			map.put("noDuplicateCheck", "1");
			map.put("title", "Import Phonebook");
			if (replace)
				map.put("replace", "1");
			launchActivity(PhonebookEditorActivity.class, map);
		}

  	//DEFAULT
		else
			super.onClick(dialog, which);
  }

  private void makeACall(PhoneNumber phoneNumber) {
		//MAKE SURE WE HAVE PERMISSION TO MAKE PHONE ACTIONS
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			// Kept so onRequestPermissionsResult can place the call once permission is granted.
			numberToCall = new PhoneNumber(phoneNumber.getRaw());
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CALL_PHONE}, 3);
			return;
		}

		String uri = "tel:" + phoneNumber.getRaw();
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
		startActivity(intent);
		OS.enterAnimation(this);
	}
}
