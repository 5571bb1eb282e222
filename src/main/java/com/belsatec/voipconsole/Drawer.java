/*
 * Builds and manages the entries of the main navigation drawer. The constructor parses a resource
 * string array into DrawerItems keyed by numeric id. It remembers each item's position in that
 * array, which later fixes display order. restrictRights() and showReseller() set each item's
 * visible flag from access rights, preferences and the reseller API flag. fill() then collects the
 * visible items in array order, records which id sits at each row in xRef, and hands the labels to
 * MainActivity. getIDFromIndex() maps a clicked row back to an id, so it is only valid for the
 * most recent fill().
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class Drawer {

	/**
	 * Item ids must match the numbers at the start of each entry in the drawer string array.
	 */
	public static final int SETTINGS			= 1;
	public static final int ABOUT				= 2;
	public static final int HELP				= 3;
	public static final int REFRESH				= 4;
	public static final int LOG					= 5;
	public static final int CALLRECORDINGS		= 6;
	public static final int BALANCE				= 7;
	public static final int CONNECTIONS			= 8;
	public static final int RATES				= 9;
	public static final int SMS					= 10;
	public static final int DIDS				= 11;
	public static final int ORDER				= 12;
	public static final int SUBS				= 13;
	public static final int PARKING				= 14;
	public static final int FILTERS				= 15;
	public static final int ACTIONS				= 16;
	public static final int VOICEMAILS			= 17;
	public static final int GROUPS				= 18;
	public static final int FORWARDS			= 19;
	public static final int CALLBACKS			= 20;
	public static final int DISAS				= 21;
	public static final int HUNTING				= 22;
	public static final int QUEUES				= 23;
	public static final int RECORDINGS			= 24;
	public static final int IVRS				= 25;
	public static final int SEQUENCES			= 26;
	public static final int URIS				= 27;
	public static final int CONDITIONS			= 28;
	public static final int PHONEBOOK			= 29;
	public static final int PHONEGROUP			= 30;
	public static final int CLIENTS				= 31;
	public static final int PACKAGES			= 32;
	public static final int PARTICIPANTS		= 33;
	public static final int CONFERENCES			= 34;
	public static final int EXIT				= 35;
	public static final int LOGIN				= 36;
	public static final int LOGOUT				= 37;
	public static final int CACHE				= 38;
	public static final int SMSOPTIONS			= 39;
	public static final int DECIMALOPTIONS		= 40;
	public static final int LOGOPTIONS			= 41;
	public static final int RESELLER			= 42;
	public static final int ACCOUNT				= 43;
	public static final int UNDO				= 44;
	public static final int PRIVACY				= 45;
	public static final int BACKUP				= 46;
	public static final int RESTORE				= 47;

	/**
	 * Divider ids lie outside the FIRST_ITEM..LAST_ITEM range, so the rights loop and the
	 * menu-hiding rule in fill() never touch them.
	 */
	public static final int DIVIDER_ITEMS		= 100;
	public static final int DIVIDER_RESELLER	= 101;
	public static final int DIVIDER_BOTTOM		= 102;
	public static final int DIVIDER_CONFERENCE	= 103;

	/**
	 * The inclusive range 11..34 is the set of items whose visibility depends on per-item access
	 * rights.
	 */
	private static final int FIRST_ITEM			= DIDS;
	private static final int LAST_ITEM			= CONFERENCES;

	private boolean showInMenu 		= false;
	private boolean displayUndo		= false;

	private MainActivity main		= null;

	/**
	 * items holds every parsed entry by id; xRef maps a displayed row position to its item and is
	 * rebuilt on each fill().
	 */
	private final HashMap<Integer, DrawerItem> items = new HashMap<Integer, DrawerItem>();
	private final HashMap<Integer, DrawerItem> xRef  = new HashMap<Integer, DrawerItem>();

	public Drawer() {
		main = MainActivity.getInstance();

		String[] drawerItems = main.getResources().getStringArray(R.array.array_main_drawer_items2);
		for (int i = 0; i < drawerItems.length; i++) {
			// The current map size becomes the item's sort index, so display order follows the
			// order of the resource array.
			DrawerItem item = new DrawerItem(drawerItems[i], items.size());
			items.put(item.id, item);
		}
		showReseller();
	}

	/**
	 * Rebuilds the drawer only when the undo state actually changes.
	 */
	public void showUndo(boolean show) {
		if (show) {
			if (!displayUndo) {
				displayUndo = true;
				fill();
			}
		} else {
			if (displayUndo) {
				displayUndo = false;
				fill();
			}
		}
	}

	public void fill() {
		xRef.clear();
		ArrayList<DrawerItem> itemList = new ArrayList<DrawerItem>();
		Collection<DrawerItem> itemsToShow = items.values();
		Iterator<DrawerItem> anItem = itemsToShow.iterator();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext());
		showInMenu = prefs.getBoolean("checkShowInMenu", true);
		while(anItem.hasNext()) {
			DrawerItem item = anItem.next();
			boolean hideItem = false;
			// When the "show in menu" preference is off, ids 11 to 34 are left out except ORDER;
			// for example CALLBACKS (20) is hidden while ORDER (12) and EXIT (35) stay.
			if (!showInMenu && item.id >= FIRST_ITEM && item.id < EXIT && item.id != ORDER)
				hideItem = true;
			if (item.visible
			&&  !hideItem
			&& (!item.name.startsWith("Undo Mass") || displayUndo))
				itemList.add(item);
		}
		// Sorts by the original array position, since HashMap iteration order is arbitrary.
		Collections.sort(itemList);
		String[] names = new String[itemList.size()];
		for (int i = 0; i < itemList.size(); ++i) {
			xRef.put(i, itemList.get(i));
			names[i] = itemList.get(i).toString();
		}
		main.fillDrawer(names);
	}

	public void setVisible(boolean visible, int id) {
		DrawerItem item = items.get(id);
		if (item != null)
			item.visible = visible;
	}

	public void setAllVisible() {
		Collection<DrawerItem> allItems = items.values();
		Iterator<DrawerItem> anItem = allItems.iterator();
		while(anItem.hasNext()) {
			DrawerItem item = anItem.next();
			item.visible = true;
		}
		showReseller();
	}

	/**
	 * The id must be one loaded from the array, because the item is used without a null check.
	 */
	public void setTitle(String name, int id) {
		DrawerItem item = items.get(id);
		item.name = name;
	}

	public int getIDFromIndex(int index) {
		// Returns -1 for a row position not produced by the last fill().
		if (xRef.containsKey(index))
			 return xRef.get(index).id;
		else return -1;
	}

	public DrawerItem getItem(int id) {
		return items.get(id);
	}

	public void showReseller() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext());
		showInMenu = prefs.getBoolean("checkShowInMenu", true);
		// With menu items turned off, the reseller entries keep whatever visibility they already
		// have.
		if (!showInMenu)
			return;

		SystemTypes  system  = SystemTypes.getInstance();
		AccessRightsCollection rights = system.rights;
		// The reseller divider follows the API flag only when both the client and package rights
		// are nonzero.
		if (rights.getActualRights(CLIENTS)  != 0
		&&  rights.getActualRights(PACKAGES) != 0)
			setVisible(Values.useResellerAPI, DIVIDER_RESELLER);
		setVisible(Values.useResellerAPI, CLIENTS);
		setVisible(Values.useResellerAPI, PACKAGES);
	}

	public void restrictRights() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext());
		showInMenu = prefs.getBoolean("checkShowInMenu", true);

		boolean administrator = SystemTypes.getInstance().rights.administrator;
		boolean havePassword  = prefs.getString("textOptionsAdminPassword", "").length() > 0;

		// Everything is reset to visible first, so each call recomputes visibility from scratch
		// instead of building on earlier hiding.
		setAllVisible();

		AccessRightsCollection rights = SystemTypes.getInstance().rights;

		setVisible(false, DIVIDER_CONFERENCE);
		setVisible(false, DIVIDER_RESELLER);
		setVisible(true,  DIVIDER_ITEMS);
		setVisible(true,  DIVIDER_BOTTOM);
		setVisible(SystemTypes.getInstance().accounts.size() > 1, ACCOUNT);

		if (administrator) {
			setVisible(false, LOGIN);
			if (!havePassword)
				setVisible(false, LOGOUT);
		}
		else {
			setVisible(false, LOGOUT);
			// Without an admin password, neither login nor logout is offered.
			if (!havePassword)
				setVisible(false, LOGIN);
			for (int item = FIRST_ITEM; item <= LAST_ITEM; item++) {
				if (rights.getActualRights(item) == 0)
					setVisible(false, item);
			}
			// Connections need the rights value exactly 3, not just nonzero.
			if (rights.getActualRights(CONNECTIONS) != 3)
				setVisible(false, CONNECTIONS);
		}

		if (showInMenu) {
			// A group divider appears only when at least one item in its group survived the rights
			// checks above.
			if (getItem(PARTICIPANTS).visible
			||  getItem(CONFERENCES).visible)
				setVisible(true, DIVIDER_CONFERENCE);
			if (getItem(CLIENTS).visible
			||  getItem(PACKAGES).visible)
				setVisible(true, DIVIDER_RESELLER);
		}
		else
		if (!administrator
		&&  rights.getActualRights(ORDER) == 0)
			setVisible(false, DIVIDER_ITEMS);
	}
}
