package com.belsatec.voipconsole;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

//The below drives the Mass Change feature.
//
//This feature enables power users to make routing edits on more than one item at a time.
//Using this feature, the user can choose several items, pick a new route,
//and change all the chosen items pointing to the current route without having to edit
//items one at a time.
//
//The user makes 2 choices: the route to set (listMassRoutingType and listMassRouting) and the
//items to change (the check boxes in the groups).
//
//From the Mass Change screen, the user can check or uncheck any item.
//Only the checked items are returned in the result intent.
public class MassUpdateFragment extends EditorFragment {
	
//These are the 2 ListPreferences of this screen.
	//listMassRouting is the destination to set.
	//listMassRoutingType is the destination's type.
	private ListPreference listMassRouting = null;
	private ListPreference listMassRoutingType = null;
	private PreferenceCategory groupRouting = null;

//The passed in routes of the items that are currently routed to the current route.
//
//All items that can be mass changed are from this list.
	private ArrayList<String> elements = null;

//The current route. Used to get to the old routes.
	private String current = "";
	private String current2 = "";
	private String currentType = "";
	private String currentValue = "";
	private int currentIntValue = 0;

//The resulting class used to store the Old and New Route information.
	class Routings { 
		//These fields are in both old/new pairs since they represent
		//the source (old) and the destination (new) for changes to items.
		public String oldRoute = "";
        public String newRoute = "";
        
        public String oldRouteID = "";
        public String newRouteID = "";
	}

//This is the wrapper class for the check box preferences being presented
//for the mass changing of its objects.
	class ChoiceInfo {
		//Is the object selected for mass changing?
		boolean selected = true;
		
		//The current route of this object.
		String route = "";
		
		//The actual object. Used to check whether the routing change applies to it.
		ObjectBase object = null;
		
		public ChoiceInfo(String item) {
			route = item;
			object = SystemTypes.getInstance().types.findObjectByRouting(route);
		}
		
	}
	
//This is the mapping between the check box preference and its wrapper class.
	private HashMap<CheckBoxPreference, ChoiceInfo> checkMap = new HashMap<CheckBoxPreference, ChoiceInfo>();

	private Preference prefMassFixedType = null;
    
	@Override
	public void onCreate(Bundle bundle) {
		captureLongPress = true;

        super.onCreate(bundle);
        
		// On a restart nothing below runs, so no preferences, listeners or check boxes are built,
		// and elements and the list fields stay null.
		if (RestarterActivity.restart){
			return;
		}
		
		addPreferencesFromResource(R.xml.mass_change_preferences);

		groupRouting = (PreferenceCategory) findPreference("groupMassRouting");
		prefMassFixedType = findPreference("prefMassFixedType");
		
		listMassRoutingType = (ListPreference) findPreference("listMassRoutingType");
		listMassRouting = (ListPreference) findPreference("listMassRouting");
		
		//Not to be used on this screen.
		groupRouting.removePreference(prefMassFixedType);

		//The passed in items that are routed to the current route.
		elements = getArguments().getStringArrayList("elements");

		//current is the current route.
		current = getArguments().getString("current");
		current2 = getArguments().getString("current2");
		
		RoutingParts rp = new RoutingParts(current);
		
//The individual parts of current.
		currentType = rp.typeLower;
		currentValue = rp.valueLower;
		currentIntValue = rp.intValue;

//When the Route Type is changed, the destination list is rebuilt by setNewType.
		listMassRoutingType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//Determine if there is a change.
				if (preference.getSummary()!= null && preference.getSummary().equals(newValue)) {
					return false; //no change so don't do anything.
				}
				
				//See if any objects will change their state to valid/invalid.
				checkValidityFuture();
				
				return (setNewType(listMassRoutingType, listMassRouting, groupRouting, "Routing Type", newValue.toString()));
			};
		});
		
//When the destination is changed, the check box preferences are enabled/disabled
//based upon whether the change applies to them.
		listMassRouting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				prefHasChanged(preference, newValue);
				setChangedFlag(preference, newValue.toString());
				
				//See if this selection disables/invalidates any of the selected objects.
				checkValidityFuture();
				
				return true;
			};
		});
		
//Build the list of check boxes for the objects to choose from.
		String lastType = "";
		PreferenceCategory group = null; 
		
		for (int x = 0; x < elements.size(); x++) {
			RoutingParts itemParts = new RoutingParts(elements.get(x));
			ObjectBase object = SystemTypes.getInstance().types.findObjectByRouting(elements.get(x));
			// An item with no matching object gets no check box and no checkMap entry, so it is
			// left out of the result intent.
			if (object == null) continue;
			
//This info is the title of the object's type.
					String info = SystemTypes.getInstance().types.find(itemParts.type);
//Each new type causes a new group preference to be created.
					if (!lastType.equals(itemParts.type)) {
						lastType = itemParts.type;
						
						group = new PreferenceCategory(activity);
						group.setTitle(info);
						getPreferenceScreen().addPreference(group);
					}
					
//This wraps the object's title in a check box for inclusion or not of the item to be mass changed.
					
					CheckBoxPreference check = new CheckBoxPreference(activity);
					// These casts rely on the routing type matching the object's class. The DID,
					// account and cli comparisons ignore case.
					if (itemParts.type.equalsIgnoreCase("DID")) {
						check.setTitle(((DID) object).note);
					} else if (itemParts.type.equalsIgnoreCase("account")) {
						check.setTitle(((SubAccount) object).description);
					} else if (itemParts.type.equalsIgnoreCase("cli")) {
						check.setTitle(((Client) object).getName());
					} else {
						check.setTitle(object.name);
					}
					check.setChecked(true);
					check.setSummary(null);
					group.addPreference(check);
					
//Add that item to the mapping.
					checkMap.put(check, new ChoiceInfo(elements.get(x)));
					
//The call back for whenever a user changes the checkbox state.
					check.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							public boolean onPreferenceChange(Preference preference, Object newValue) {
								ChoiceInfo info = checkMap.get(preference);
								if (info != null) {
									// A CheckBoxPreference passes its new value as a Boolean.
									info.selected = (boolean) newValue;
								}
								
								return true;
							};
				});
			}			
			
        busy.showSpinner(false);			
		
//Fill the destination lists based upon the current route's type.

		if (currentType.equals("parking")) {
			String[] values = { "Call Parking" };
			
			//When changing a parking, you can only change them to a new parking. So the destination's type list is set to that only.
			SystemTypes.getInstance().types.fillRoutePreferenceSpecific(this, listMassRoutingType, listMassRouting, groupRouting, "Routing Type", current, values);
		} else if (currentType.equals("recording")) {
			String[] values = { "Play Recording" };
			
			//When changing a recording, you can only change them to a new recording. So the destination's type list is set to that only.
			SystemTypes.getInstance().types.fillRoutePreferenceSpecific(this, listMassRoutingType, listMassRouting, groupRouting, "Routing Type", current, values);
		} else if (currentType.equals("phg")) {
			String[] values = { "Phonebook Group" };
			
			//When changing a phone group, you can only change them to a new phone group. So the destination's type list is set to that only.
			SystemTypes.getInstance().types.fillRoutePreferenceSpecific(this, listMassRoutingType, listMassRouting, groupRouting, "Routing Type", current, values);
		} else if (currentType.equals("part")) {
			String[] values = { "Conference Member" };
			
			//When changing a conference member, you can only change them to a new conference member. So the destination's type list is set to that only.
			SystemTypes.getInstance().types.fillRoutePreferenceSpecific(this, listMassRoutingType, listMassRouting, groupRouting, "Routing Type", current, values);
		} else if (currentType.equals("client")) {
			String[] values = { "Client" };
						
			//When changing a client, you can only change them to a new client. So the destination's type list is set to that only.
			SystemTypes.getInstance().types.fillRoutePreferenceSpecific(this, listMassRoutingType, listMassRouting, groupRouting, "Routing Type", current, values);
		} else if (currentType.equals("package")) {
			String[] values = { "Package" };
			
			//When changing a package, you can only change them to a new package. So the destination's type list is set to that only.
			SystemTypes.getInstance().types.fillRoutePreferenceSpecific(this, listMassRoutingType, listMassRouting, groupRouting, "Routing Type", current, values);
		} else {

			//A sub-account route is shown by its description.
			if (currentType.equals("account")) {
				SubAccount object = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByID(currentIntValue);
				if (object != null) {
					// current is overwritten with the description form here. getRoutes later uses
					// it as oldRoute for other destinations and as oldRouteID for account
					// destinations.
					current = "account:" + object.description;
				}
			}
			
			SystemTypes.getInstance().types.fillRoutePreference(this, listMassRoutingType, listMassRouting, groupRouting, "Routing Type", current, false, false, true, new String[] { "-<None>" } );
		}
	}
	
//Builds the old and new routes from the current selections.
	private Routings getRoutes() {
		
		Routings routes = new Routings();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		
		//The new route.
		String newRouting = Converters.getRouting(prefs, "listMassRouting");

		RoutingParts rp = new RoutingParts(newRouting);
		
//A "sub" route is treated as an account route.
		if (rp.type.length() == 0 && rp.valueLower.equals("sub")) {
			rp = new RoutingParts("account:xxx");
		} else if (rp.typeLower.equals("sub")) {
			// A "sub:X" route is rewritten to "account:X" in both newRouting and rp.
			newRouting = "account:" + rp.value;
			rp.changeType("account");
		}
		
		if (rp.typeLower.equals("account")) {
//All accounts are handled here.
			String oldRouting = prefs.getString("listMassRouting", "");
			if (oldRouting.toLowerCase().startsWith("parker (")) {
				rp = new RoutingParts("account:parker");
			} else {
				//Map the shown name back to the account key.
				rp.changeValue(SystemTypes.getInstance().callAccounts.reverseKey(oldRouting));
			}
			
			// For accounts the old plain route comes from current2, while current feeds
			// oldRouteID.
			routes.oldRoute = current2;
			routes.newRoute = rp.getFullRoute();
			
			//The ID routes use the sub-account's id.
			SubAccount object = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByName(rp.value);
			if (object != null) {
				routes.oldRouteID = current;
				routes.newRouteID = "account:" + object.id; 
				} else {
					//No matching sub-account, so the ID routes are the same as the plain routes.
					routes.oldRouteID = routes.oldRoute;
					routes.newRouteID = routes.newRoute; 
				}
			} else if (currentType.equals("parking")) {
				routes.oldRoute = current;
				
				String name = prefs.getString("listMassRouting", "");
				
				Parking object = (Parking) SystemTypes.getInstance().parkings.getObjectByName(name);
				// With no parking of that name the new route falls back to id 0. The phg and
				// client branches below do the same.
				String newRoute = "parking:0";
				if (object != null) {
					newRoute = "parking:" + object.id;
				}
				
				routes.oldRoute = current;
				routes.newRoute = newRoute;
			} else if (currentType.equals("phg")) {
				routes.oldRoute = current;
				
				String name = prefs.getString("listMassRouting", "");
				
				PhoneGroup object = (PhoneGroup) SystemTypes.getInstance().phoneGroup.getObjectByName(name);
				String newRoute = "phg:0";
				if (object != null) {
					newRoute = "phg:" + object.id;
				} 
				
				routes.oldRoute = current;
				routes.newRoute = newRoute;
			} else if (currentType.equals("client")) {
				routes.oldRoute = current;
				
				String name = prefs.getString("listMassRouting", "");
				
				Client object = SystemTypes.getInstance().clients.getByFullName(name);
				String newRoute = "client:0";
				if (object != null) {
					newRoute = "client:" + object.id;
				} 
				
				routes.oldRoute = current;
				routes.newRoute = newRoute;
			} else {
				routes.oldRoute = current;
				routes.newRoute = newRouting;
			}
		
		return routes;
	}
	
//Runs checkValidity after a short delay so the preference change is stored first.
	private void checkValidityFuture() {
		// There is a single 100 ms interval, so onFinish runs once, on the thread that started the
		// timer, after the change listener has returned.
		CountDownTimer timer = new CountDownTimer(100, 100) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

				checkValidity();
			}
		};
		timer.start();
	}
	
//Enables or disables the check box preferences depending on whether
//the routing change applies to their objects.
	private void checkValidity() {
		Routings routes = getRoutes(); //get old and new routes.
		
		//Run through the mapping and enable/disable based upon validity.
		for (CheckBoxPreference pref : checkMap.keySet()) {
			ChoiceInfo info = checkMap.get(pref);
			
			boolean enabled = false;
			// This is an exact class comparison, so only Client objects, not subclasses, are
			// matched against the ID routes.
			if (info.object.getClass() == Client.class) {
//Clients are checked against the ID routes.
				enabled = info.object.anyValidRoutingChanges(routes.oldRouteID, routes.newRouteID);
			} else {
				enabled = info.object.anyValidRoutingChanges(routes.oldRoute, routes.newRoute);
			}
			
			if (enabled) {
				// Only state transitions touch the box, so a user's uncheck of an item that stays
				// valid is kept across checks. An item that becomes valid again is rechecked.
				if (!pref.isEnabled()) { //for enabling item.
					pref.setEnabled(true);
					pref.setChecked(true);
					info.selected = true;
				}
			} else {
				if (pref.isEnabled()) { //for disabling item.
					pref.setChecked(false);
					info.selected = false;
					pref.setEnabled(false);
				}
			}
		}
	}	
	
//The creation of the result intent.	
	@Override
	public Intent getResultData() {
//Stuff the old and the new routing and the selected items into the intent.
		Routings routes = getRoutes();
		Intent intent = new Intent();
		
		intent.putExtra("oldRoute", routes.oldRoute);
		intent.putExtra("newRoute", routes.newRoute);
		intent.putExtra("oldRouteID", routes.oldRouteID);
		intent.putExtra("newRouteID", routes.newRouteID);
		
//Filter out the selected items and put them into the intent.
		ArrayList<String> elements = new ArrayList<String>();
		// HashMap order is unspecified, so the returned elements need not follow the passed-in
		// order.
		Collection<ChoiceInfo> checks = checkMap.values();
		for (ChoiceInfo check : checks) {
			if (check.selected) {
				elements.add(check.route);
			}
		}
		
		intent.putStringArrayListExtra("elements", elements);
		
		return intent;
	}

	/**
	 * This checks or unchecks every box, including disabled ones.
	 */
	public void changeAllCheckboxes(boolean checked) {
		for (CheckBoxPreference pref : checkMap.keySet()) {
			pref.setChecked(checked);
			ChoiceInfo info = checkMap.get(pref);
			// setChecked does not invoke the change listener, so selected is updated here
			// directly.
			info.selected = checked;
		}
	}


	
}
