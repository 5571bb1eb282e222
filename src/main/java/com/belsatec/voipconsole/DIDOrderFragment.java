/*
 * Runs a step-by-step wizard for ordering a phone number (DID) on a preference screen, where each
 * choice reveals the next field and hides every field below it. The listeners registered in
 * onCreate share the chosen type, country, province/state and codes through fields, and they start
 * asynchronous collection requests held in SystemTypes. The answers arrive in requestSucceeded,
 * which fills and shows the next list. clearItems(level) is the single place that hides lower
 * fields and blanks their stored values. The type list itself only appears after the prerequisite
 * collections finish loading in prerequisitesMet.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * Acts as the PrerequisitesListener for the startup load and as the CollectionListener for every
 * lookup this wizard starts, so all asynchronous results come back to prerequisitesMet,
 * requestSucceeded or requestFailed.
 */
public class DIDOrderFragment extends EditorFragment implements PrerequisitesListener, CollectionListener {
	
	/**
	 * Every preference is looked up once in onCreate and afterwards only added to or removed from
	 * the screen, so these references stay valid while a field is hidden.
	 */
	private ListPreference listOrderType;
	private ListPreference listOrderCountry;
	private ListPreference listOrderCarrier;
	private ListPreference listOrderAreaCode;
	private EditTextPreference textOrderVanitySearch;
	private EditTextPreference textOrderVirtualCode;
	private ListPreference listOrderSearchType;
	private EditTextPreference textOrderSearchString;
	private ListPreference listOrderProvState;
	private ListPreference listOrderCity;
	private ListPreference listOrderNumber;
	private EditTextPreference textOrderQuantity;
	private ListPreference listOrderPlan;
	private ListPreference listOrderPop;
	private ListPreference listOrderRoutingType;
	private ListPreference listOrderRouting;
	private ListPreference listOrderBusyType;
	private ListPreference listOrderBusy;
	private ListPreference listOrderNoAnswerType;
	private ListPreference listOrderNoAnswer;
	private ListPreference listOrderUnreachableType;
	private ListPreference listOrderUnreachable;
	private ListPreference listOrderLookup;
	/**
	 * Holds the display text of the chosen type entry. isVanity and isVirtual test its prefix, and
	 * the country handler and requestSucceeded test for "Local", "Toll" and "National".
	 */
	private String type = "";
	private String country = "";
	private String carrier = "";
	private String areaCode = "";
	/**
	 * Comes from didCountries.reverse on the upper-cased country name and is passed to
	 * InternationalCityCollection for countries outside the special North American entries.
	 */
	private int countryID = 0;
	/**
	 * Holds the reverse key of the chosen province or state. It is passed to
	 * AvailableDIDCollection and saved as "provStateID" when a local order goes on to the plan
	 * list.
	 */
	private String provState = "";
	private String searchType = "";
	private String virtualCode = "";
	/**
	 * Becomes true when a Canada or USA city entry ends with "(Order)". The quantity handler then
	 * shows the plan list instead of calling displayDID.
	 */
	private boolean localOrder = false;
	/**
	 * Makes displayRemaining add the optional routing lists only once. clearItems at level 6 or
	 * lower sets it back to false.
	 */
	private boolean remainingVisible = false;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                       
		// When a restart is pending, the method returns before any preference is loaded, so the
		// fields stay null and no listener is registered.
		if (RestarterActivity.restart) return;

		// Load the menu from XML resource
        addPreferencesFromResource(R.xml.order_did_preferences);
		
		listOrderType = (ListPreference)findPreference("listOrderType");
		listOrderCountry = (ListPreference)findPreference("listOrderCountry");
		listOrderCarrier = (ListPreference)findPreference("listOrderCarrier");
		listOrderAreaCode = (ListPreference)findPreference("listOrderAreaCode");
		textOrderVanitySearch = (EditTextPreference)findPreference("textOrderVanitySearch");
		textOrderVirtualCode = (EditTextPreference)findPreference("textOrderVirtualCode");
		listOrderSearchType = (ListPreference)findPreference("listOrderSearchType");
		textOrderSearchString = (EditTextPreference)findPreference("textOrderSearchString");
		listOrderProvState = (ListPreference)findPreference("listOrderProvState");
		listOrderCity = (ListPreference)findPreference("listOrderCity");
		listOrderNumber = (ListPreference)findPreference("listOrderNumber");
		textOrderQuantity = (EditTextPreference)findPreference("textOrderQuantity");
		listOrderPlan = (ListPreference)findPreference("listOrderPlan");
		listOrderPop = (ListPreference)findPreference("listOrderPop");
		listOrderRoutingType = (ListPreference)findPreference("listOrderRoutingType");
		listOrderRouting = (ListPreference)findPreference("listOrderRouting");
		listOrderBusyType = (ListPreference)findPreference("listOrderBusyType");
		listOrderBusy = (ListPreference)findPreference("listOrderBusy");
		listOrderNoAnswerType = (ListPreference)findPreference("listOrderNoAnswerType");
		listOrderNoAnswer = (ListPreference)findPreference("listOrderNoAnswer");
		listOrderUnreachableType = (ListPreference)findPreference("listOrderUnreachableType");
		listOrderUnreachable = (ListPreference)findPreference("listOrderUnreachable");
		listOrderLookup = (ListPreference)findPreference("listOrderLookup");

		// Hide all fields initially
		
		clearItems(-1);
		
		// Register for callbacks when user selects menu items.
		
		autoSetChanged = false; // don't set the state changed flag for ORDER dependencies
		
		listOrderType.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary shows the chosen text because the stored value is not shown on the
				// list row.
				preference.setSummary( newValue.toString() );

		    	SystemTypes.getInstance().didCountries.newTask();
				type = newValue.toString();

				// Level 0 removes the country, carrier and virtual code fields and everything
				// below them before the branch adds the field this type needs.
				clearItems(0);
				
				if (isVanity()) {
			    	getPreferenceScreen().addPreference(listOrderCarrier);
			    	// Carriers is one of the prerequisite collections, so the vanity branch fills
			    	// its list from data already loaded and starts no request.
			    	SystemTypes.getInstance().carriers.fillPreference(listOrderCarrier, "", new String[0]);
			    	listOrderCarrier.setSummary("<Choose Desired Carrier>");
				}
				else if (isVirtual()) {
					final Value baseValue = SystemTypes.getInstance().callAccounts.getMainAccount();
					
			    	getPreferenceScreen().addPreference(textOrderVirtualCode);
			    	// For example, if the main account key is 4321, the prompt reads 114321xxx;
			    	// the virtual code handler later puts the three chosen digits in place of xxx.
			    	textOrderVirtualCode.setSummary("<Your number will be 11"+baseValue.key+"xxx>");
				}
				else {
					// reverseKey turns the chosen display text back into the key sent as the
					// "type" parameter. The answer reaches requestSucceeded, which fills the
					// country list.
					SystemTypes.getInstance().didCountries.addParam("type", SystemTypes.getInstance().intlTypes.reverseKey(type) );
					SystemTypes.getInstance().didCountries.request( DIDOrderFragment.this );
				}

				// The spinner is needed only on the branch that waits for didCountries, because
				// the vanity and virtual branches finish right here.
				if ( !isVanity() && !isVirtual() ) busy.showSpinner(true);
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = preferences.edit();
				// Choosing a new type clears the ordered flag; the quantity handler is the only
				// place that sets it true again.
				editor.putBoolean("DIDOrdered", false );
				editor.commit();
				return true;
			}
		});
		
		listOrderCarrier.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {  
				carrier = newValue.toString().toUpperCase();
				preference.setSummary( carrier );

				// Level 1 removes the area code list among others, so the list is added back fresh
				// and refilled just after this call.
				clearItems(1);

		    	getPreferenceScreen().addPreference(listOrderAreaCode);
		    	
		    	SystemTypes.getInstance().areaCodes.fillPreference(listOrderAreaCode, "", new String[0]);
		    	listOrderAreaCode.setSummary("<Choose Search Area Code");
				return true;
			}
		});
		
		listOrderAreaCode.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {  
				areaCode = newValue.toString().toUpperCase();
				preference.setSummary( areaCode );

				// Level 2 removes the vanity search field, which this listener then adds back
				// empty of its old summary.
				clearItems(2);

		    	getPreferenceScreen().addPreference(textOrderVanitySearch);
		    	textOrderVanitySearch.setSummary("<Enter Search Number/Letters using Asterisk as a Wildcard>");
				return true;
			}
		});
		
		textOrderVanitySearch.setOnPreferenceChangeListener( new EditTextPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {  
				// A search such as 55*1234 passes this check; returning false rejects the edit, so
				// the stored text and summary keep their old values.
				if (newValue.toString().length() != 7) {
					displayMessage( "Order a Vanity Number", "Search must be exactly 7 characters. Use numbers or letters, but use an asterisk for digits you don't car about."  );
					return false;
				}
				
				preference.setSummary( newValue.toString() );

				// A new collection replaces the old one for each search. requestSucceeded matches
				// results by reference, so only this newest instance fills the number list.
				SystemTypes.getInstance().vanities = new SearchVanityCollection( "searchVanity", DIDOrderFragment.this.areaCode, newValue.toString() );
		    	SystemTypes.getInstance().vanities.requestFull( DIDOrderFragment.this );
		    	busy.showSpinner(true);

				// Level 3 hides the old number and quantity fields while the new search runs.
				clearItems(3);
				return true;
			}
		});
		
		textOrderVirtualCode.setOnPreferenceChangeListener( new EditTextPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {  
				// Only the length is checked; with main account key 4321 and choice 123, the
				// summary becomes 114321123.
				if (newValue.toString().length() != 3) {
					displayMessage( "Order a Virtual SIP Number", "Choice must be exactly 3 digits."  );
					return false;
				}
				
				virtualCode = newValue.toString();
				final Value baseValue = SystemTypes.getInstance().callAccounts.getMainAccount();
				preference.setSummary( "11"+baseValue.key+virtualCode );


				// Level 4 removes the plan list and everything below it, then displayDID asks for
				// the server list that feeds the POP choice.
				clearItems(4);
				
				displayDID();

				return true;
			}
		});
		
		listOrderCountry.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {  
				country = newValue.toString().toUpperCase();
				// The stored country is upper-cased, so the comparisons below use upper-case
				// names.
				countryID = SystemTypes.getInstance().didCountries.reverse( country );
				preference.setSummary( country );

				// Level 1 would remove the search type list, so the branch that adds that list
				// raises the level to 2 to keep it visible after clearItems runs at the end.
				int level = 1;
				if ( country.equals("CANADA") ) {
			    	SystemTypes.getInstance().didProvinces.requestFull( DIDOrderFragment.this );
			    	busy.showSpinner(true);
				}
				else if ( country.equals("USA") ) {
			    	SystemTypes.getInstance().didStates.requestFull( DIDOrderFragment.this );
			    	busy.showSpinner(true);
				}
				else if ( country.equals("USA ONLY") || country.equals("CANADA + USA") ) {
					level = 2;
					listOrderSearchType.setValue("");
			    	listOrderSearchType.setSummary("<Select Search Type>");
			    	getPreferenceScreen().addPreference(listOrderSearchType);
				}
				else {
					// Any other country takes the international path, where the type prefix picks
					// the server method named in the collection: geographic for Local, toll free
					// for Toll, and national otherwise.
					if ( type.startsWith("Local") ) {
				    	SystemTypes.getInstance().intlCities = new InternationalCityCollection("getDIDsInternationalGeographic", countryID );
					}
					else if ( type.startsWith("Toll") ) {
				    	SystemTypes.getInstance().intlCities = new InternationalCityCollection("getDIDsInternationalTollFree", countryID );
					}
					else {
				    	SystemTypes.getInstance().intlCities = new InternationalCityCollection("getDIDsInternationalNational", countryID );
					}
			    	SystemTypes.getInstance().intlCities.requestFull( DIDOrderFragment.this );
			    	busy.showSpinner(true);
				}

				clearItems(level);
				
				return true;
			}
		});

		listOrderSearchType.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {  
				searchType = newValue.toString();
				preference.setSummary( searchType );

				// "All" starts the toll-free search at once. Any other search type first asks the
				// user for a search string.
				if ( searchType.equals("All") ) {
					if ( country.equals("USA ONLY") ) {
				    	SystemTypes.getInstance().tollFrees = new SearchTollFreeCollection( "searchTollFreeUSA", "All", "" );
					}
					else {
				    	SystemTypes.getInstance().tollFrees = new SearchTollFreeCollection( "searchTollFreeCanUS", "All", "" );
					}
			    	SystemTypes.getInstance().tollFrees.requestFull( DIDOrderFragment.this );
			    	busy.showSpinner(true);

					// Level 2 removes the city, search string and vanity search fields, so no
					// stale search string is left from an earlier non-All choice.
					clearItems(2);
				}
				else {
			    	textOrderSearchString.setText("");
			    	textOrderSearchString.setSummary("<Use Numbers and Letters>");
			    	getPreferenceScreen().addPreference(textOrderSearchString);

					// Level 3 keeps the search string field just added, because that field is
					// removed only at level 2 or lower.
					clearItems(3);
				}
				
				return true;
			}
		});

		textOrderSearchString.setOnPreferenceChangeListener( new EditTextPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {  
				preference.setSummary( newValue.toString() );

		    	// The USA-only choice uses the USA search method; the combined Canada and USA
		    	// choice uses the other one.
		    	if ( country.equals("USA ONLY") ) {
					SystemTypes.getInstance().tollFrees = new SearchTollFreeCollection( "searchTollFreeUSA", searchType, newValue.toString() );
		    	}
		    	else {
					SystemTypes.getInstance().tollFrees = new SearchTollFreeCollection( "searchTollFreeCanUS", searchType, newValue.toString() );
		    	}
				SystemTypes.getInstance().tollFrees.requestFull( DIDOrderFragment.this );
		    	busy.showSpinner(true);

				clearItems(3);
				return true;
			}
		});

		listOrderProvState.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {  
				preference.setSummary( newValue.toString() );
				
				// Provinces and states use separate collections, so the display name is reversed
				// through the one that filled the list, and the key is sent to the matching rate
				// center method.
				if ( country.equals("CANADA") ) {
					SystemTypes.getInstance().rateCenters = new RateCenterCollection( "getRateCentersCAN", "province", SystemTypes.getInstance().didProvinces.reverseKey(newValue.toString()) );
					provState = SystemTypes.getInstance().didProvinces.reverseKey(newValue.toString());
				}
				else if ( country.equals("USA") ) {
					SystemTypes.getInstance().rateCenters = new RateCenterCollection( "getRateCentersUSA", "state", SystemTypes.getInstance().didStates.reverseKey(newValue.toString()) );
					provState = SystemTypes.getInstance().didStates.reverseKey(newValue.toString());
				}
		    	SystemTypes.getInstance().rateCenters.requestFull( DIDOrderFragment.this );
		    	// Level 2 removes the city list and everything below it until the new rate centers
		    	// arrive.
		    	clearItems(2);
		    	busy.showSpinner(true);
				return true;
			}
		});

		listOrderCity.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String item = newValue.toString();
				// Reset on every choice so that an earlier "(Order)" city does not carry over to a
				// normal city.
				localOrder = false;
				preference.setSummary( item );

				if ( country.equals("CANADA") ) {
					// Clearing first at level 3 removes any old number or quantity, so the
					// quantity field added below is not removed again.
					clearItems(3);

					// An entry ending in "(Order)" goes to a quantity prompt instead of a list of
					// specific numbers.
					if ( item.endsWith("(Order)") ) {
						localOrder = true;
				    	textOrderQuantity.setTitle( "Quantity" );
				    	textOrderQuantity.setText("");
				    	textOrderQuantity.setSummary( "0" );
				    	getPreferenceScreen().addPreference(textOrderQuantity);
					}
					else {
						SystemTypes.getInstance().availableDIDs = new AvailableDIDCollection( "getDIDsCAN", "province", provState, item );
				    	SystemTypes.getInstance().availableDIDs.requestFull( DIDOrderFragment.this );
						SMSService sms = SMSService.getInstance();
						if ( sms != null ) sms.updateAccount(false);
				    	busy.showSpinner(true);
					}
				}
				else if ( country.equals("USA") ) {
					clearItems(3);

					if ( item.endsWith("(Order)") ) {
						localOrder = true;
						textOrderQuantity.setTitle( "Quantity" );
				    	textOrderQuantity.setText("");
				    	textOrderQuantity.setSummary( "0" );
				    	getPreferenceScreen().addPreference(textOrderQuantity);
					}
					else {
						SystemTypes.getInstance().availableDIDs = new AvailableDIDCollection( "getDIDsUSA", "state", provState, item );
				    	SystemTypes.getInstance().availableDIDs.requestFull( DIDOrderFragment.this );
						SMSService sms = SMSService.getInstance();
						if ( sms != null ) sms.updateAccount(false);
				    	busy.showSpinner(true);
					}
				}
				else {
					// An international entry is first matched by its full name. If that fails, its
					// first word is used as an area code.
					InternationalCity city = SystemTypes.getInstance().intlCities.getByName(item);
					String code = item;
					if ( city == null ) {
						// Look up by the first word (the area code) of the selection
						String[] parts = code.split(" ");
						// For example, "212 New York" becomes code "212". A single-word entry such
						// as "212" is used whole, because split then returns one part.
						if ( parts.length > 1 ) code = parts[0].trim();
						city = SystemTypes.getInstance().intlCities.getByAreaCode(code);
					}
					if ( city != null ) {
						// The summary shows the code followed by setup, monthly and per-minute
						// prices formatted as dollars.
						preference.setSummary( Msg.formatDollars("%0\n$%1 + $%2/mth @ $%3/min", code, city.setup, city.monthly, city.minute ) );
						textOrderQuantity.setTitle( Msg.format("Quantity", city.stock) );
						textOrderQuantity.setText("");
						textOrderQuantity.setSummary( "0" );
						getPreferenceScreen().addPreference(textOrderQuantity);
					}
					else {
						// With no matching city, the summary keeps only the text before the first
						// parenthesis, so "Paris (5)" shows as "Paris".
						int index = newValue.toString().indexOf( "(" );
						if ( index >= 0 ) preference.setSummary( newValue.toString().substring(0,index).trim() );
						textOrderQuantity.setTitle( "Quantity" );
						textOrderQuantity.setText("");
						textOrderQuantity.setSummary( "0" );
						getPreferenceScreen().addPreference(textOrderQuantity);
					}

					// Level 4 removes the plan list and everything below it, but keeps the
					// quantity field that was just added.
					clearItems(4);
				}
				
				return true;
			}
		});

		listOrderNumber.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary( newValue.toString() );

				// Vanity numbers skip the plan choice and go straight to the server lookup.
				if (isVanity()) {
					clearItems(4);
					
					displayDID();
				}
				else {
					// Level 5 removes the POP list and everything below it, but not the plan list,
					// which is refilled and added again here.
					clearItems(5);

					SystemTypes.getInstance().ratePlans.fillPreference(listOrderPlan, -1, new String[0]);
					getPreferenceScreen().addPreference(listOrderPlan);
				}
				return true;
			}
		});

		textOrderQuantity.setOnPreferenceChangeListener( new EditTextPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {  
				preference.setSummary( newValue.toString() );

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = preferences.edit();
				// The ordered flag is set on any quantity entry, before the branch decides which
				// step follows.
				editor.putBoolean("DIDOrdered", true );
				editor.commit();

				if ( localOrder ) {
					clearItems(5);

					SystemTypes.getInstance().ratePlans.fillPreference(listOrderPlan, -1, new String[0]);
					getPreferenceScreen().addPreference(listOrderPlan);

					editor = preferences.edit();
					// The province or state key is saved so that later steps can read it from
					// shared preferences.
					editor.putString("provStateID", provState );
					editor.commit();
				}
				else {
					displayDID();
				}
				
				return true;
			}
		});

		listOrderPlan.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary( newValue.toString() );

				displayDID();

				return true;
			}
		});

		listOrderPop.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// fillRoutePreference sets up both the routing type list and its target list. Only
				// the type list is added here; setNewType adds the target list after a type is
				// chosen.
				preference.setSummary( newValue.toString() );

		    	SystemTypes.getInstance().types.fillRoutePreference( DIDOrderFragment.this, listOrderRoutingType, listOrderRouting, getPreferenceScreen(), "Routing", "<None>", "-<None>" );
		    	listOrderRoutingType.setSummary("<Choose Routing>");
				getPreferenceScreen().addPreference(listOrderRoutingType);

		    	// Level 7 is above every threshold in clearItems, so this call removes nothing and
		    	// blanks no stored value.
		    	clearItems(7);

				return true;
			}
		});

		listOrderRoutingType.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Choosing the type that is already shown is rejected, so the routing target
				// chosen for it is not reset.
				if ( preference.getSummary() != null && preference.getSummary().equals(newValue) ) return false;

				boolean success = setNewType( listOrderRoutingType, listOrderRouting, getPreferenceScreen(), "Routing", newValue.toString() );
				// The first routing type choice also reveals the optional busy, no-answer and
				// unreachable lists and the lookup choice.
				displayRemaining();
				return success;
		    }
		});

		listOrderRouting.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary( newValue.toString() );
				return true;
		    }
		});

		// This later registration wins, so the fragment itself handles changes to the routing
		// target, the same way it handles the busy, no-answer and unreachable targets.
		listOrderRouting.setOnPreferenceChangeListener(this);

		listOrderBusyType.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ( preference.getSummary() != null && preference.getSummary().equals(newValue) ) return false;
				boolean success = setNewType( listOrderBusyType, listOrderBusy, null, "Busy", newValue.toString() );
				if ( newValue.toString().compareToIgnoreCase("<none>") == 0 ) listOrderBusyType.setSummary("<Optional: Routing if Busy>");
				return success;
		    }
		});

		listOrderBusy.setOnPreferenceChangeListener(this);

		listOrderNoAnswerType.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ( preference.getSummary() != null && preference.getSummary().equals(newValue) ) return false;
				boolean success = setNewType( listOrderNoAnswerType, listOrderNoAnswer, null, "No Answer", newValue.toString() );
				if ( newValue.toString().compareToIgnoreCase("<none>") == 0 ) listOrderNoAnswerType.setSummary("<Optional: Routing if No Answer>");
				return success;
		    }
		});

		listOrderNoAnswer.setOnPreferenceChangeListener(this);

		listOrderUnreachableType.setOnPreferenceChangeListener( new ListPreference.OnPreferenceChangeListener () {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ( preference.getSummary() != null && preference.getSummary().equals(newValue) ) return false;
				boolean success = setNewType( listOrderUnreachableType, listOrderUnreachable, null, "Unreachable", newValue.toString() );
				if ( newValue.toString().compareToIgnoreCase("<none>") == 0 ) listOrderUnreachableType.setSummary("<Optional: Routing if Unreachable>");
				return success;
		    }
		});

		listOrderUnreachable.setOnPreferenceChangeListener(this);
		
    	// The startup load runs only on a first creation, not when the fragment is recreated from
    	// a saved state.
    	if (savedInstanceState == null) executePrerequisites(false);
    }
	
	private boolean isVanity() {
		// Matches the "Vanity Number" entry that prerequisitesMet adds to the type list.
		return type.startsWith("Vanity");
	}
	
	private boolean isVirtual() {
		// Matches the "Virtual SIP Number" entry that prerequisitesMet adds to the type list.
		return type.startsWith("Virtual");
	}
	
    /**
     * Requests the server list that requestSucceeded turns into the POP choice. Level 6 hides the
     * routing and optional lists but keeps the current POP list on screen until the new list
     * arrives.
     */
    private void displayDID() {
    	SystemTypes.getInstance().servers.requestFull(this);
    	busy.showSpinner(true);
    	clearItems(6);
    }
    
    /**
     * Because onCreate turned off automatic change tracking, this method marks the editor changed.
     * clearItems at level 6 or lower marks it unchanged again.
     */
    private void displayRemaining() {
    	if ( remainingVisible ) return;
    	remainingVisible = true;
     	setChangedState(true);

    	SystemTypes.getInstance().types.fillRoutePreference( this, listOrderBusyType, listOrderBusy, getPreferenceScreen(), "Busy", "<None>" );
    	listOrderBusyType.setSummary("<Optional: Routing if Busy>");
    	getPreferenceScreen().addPreference(listOrderBusyType);
    	
    	SystemTypes.getInstance().types.fillRoutePreference( this, listOrderNoAnswerType, listOrderNoAnswer, getPreferenceScreen(), "NoAnswer", "<None>" );
    	listOrderNoAnswerType.setSummary("<Optional: Routing if No Answer>");
    	getPreferenceScreen().addPreference(listOrderNoAnswerType);
    	
    	SystemTypes.getInstance().types.fillRoutePreference( this, listOrderUnreachableType, listOrderUnreachable, getPreferenceScreen(), "Unreachable", "<None>" );
    	listOrderUnreachableType.setSummary("<Optional: Routing if Unreachable>");
    	getPreferenceScreen().addPreference(listOrderUnreachableType);
    	
    	fillBooleanPreference( listOrderLookup, false );
    	getPreferenceScreen().addPreference(listOrderLookup);

		// Scrolls to the last field added so that the newly shown optional fields are in view.
		scrollToPreference(listOrderLookup);
    }
	
	
	//
	// Pre-requisites
	//

	private void executePrerequisites(boolean silent) {

		busy.showSpinner(true);
        // Execute various collection pre-requisites
        
		PrerequisitesTask prereq = new PrerequisitesTask(this);
		
		prereq.add( SystemTypes.getInstance().intlTypes.clear(silent) );
		prereq.add( SystemTypes.getInstance().types.clear(silent) );
		prereq.add( SystemTypes.getInstance().servers.clear(silent) );
		prereq.add( SystemTypes.getInstance().ringGroups.clear(silent) );
		prereq.add( SystemTypes.getInstance().routes.clear(silent) );
		prereq.add( SystemTypes.getInstance().dids.clear(silent) );
		prereq.add( SystemTypes.getInstance().voicemails.clear(silent) );
		prereq.add( SystemTypes.getInstance().disas.clear(silent) );
		prereq.add( SystemTypes.getInstance().callbacks.clear(silent) );
		prereq.add( SystemTypes.getInstance().recordings.clear(silent) );
		prereq.add( SystemTypes.getInstance().uris.clear(silent) );
		prereq.add( SystemTypes.getInstance().forwards.clear(silent) );
		prereq.add( SystemTypes.getInstance().conditions.clear(silent) );
		prereq.add( SystemTypes.getInstance().ivrs.clear(silent) );
		prereq.add( SystemTypes.getInstance().queues.clear(silent) );
		prereq.add( SystemTypes.getInstance().carriers.clear(silent) );
		
		prereq.execute();
	}
	
	@Override
	public void prerequisitesMet( boolean success ) {

		// The type list holds the intlTypes entries plus two extra entries. isVanity and isVirtual
		// recognise those two entries by their prefixes.
		SystemTypes.getInstance().intlTypes.fillPreference(listOrderType, "", new String[]{"Vanity Number", "Virtual SIP Number"} );
    	listOrderType.setSummary("<Choose a Type of DID to Order>");
    	getPreferenceScreen().addPreference(listOrderType);
		
		busy.showSpinner(false);
	}
	
	/**
	 * Each branch compares the collection by reference with the instance currently held in
	 * SystemTypes. A result from a collection that has since been replaced matches no branch and
	 * only hides the spinner.
	 */
	@Override
	public void requestSucceeded( CollectionBase collection ) {
		if ( collection == SystemTypes.getInstance().didCountries ) {
			if ( type.startsWith("National") ) {
				// National types list only the returned countries. Toll types add the USA-only and
				// combined choices, and other types add USA and CANADA, which the country handler
				// sends to the state and province lists.
				SystemTypes.getInstance().didCountries.fillPreference(listOrderCountry, "", new String[0] );
			}
			else if ( type.startsWith("Toll") ) {
				SystemTypes.getInstance().didCountries.fillPreference(listOrderCountry, "", new String[]{"+USA Only", "+CANADA + USA"} );
			}
			else {
				SystemTypes.getInstance().didCountries.fillPreference(listOrderCountry, "", new String[]{"+USA", "+CANADA"} );
			}
	    	getPreferenceScreen().addPreference(listOrderCountry);
	    	listOrderCountry.setSummary("<Choose Desired Country>");
		}
		else if ( collection == SystemTypes.getInstance().didProvinces ) {
			SystemTypes.getInstance().didProvinces.fillPreference(listOrderProvState, "", new String[0] );
	    	getPreferenceScreen().addPreference(listOrderProvState);
	    	listOrderProvState.setTitle("Province");
	    	listOrderProvState.setSummary("<Choose Desired Province>");
		}
		else if ( collection == SystemTypes.getInstance().didStates ) {
			SystemTypes.getInstance().didStates.fillPreference(listOrderProvState, "", new String[0] );
	    	getPreferenceScreen().addPreference(listOrderProvState);
	    	listOrderProvState.setTitle("State");
	    	listOrderProvState.setSummary("<Choose Desired State>");
		}
		else if ( collection == SystemTypes.getInstance().rateCenters ) {
			SystemTypes.getInstance().rateCenters.fillPreference(listOrderCity, "", new String[0] );
	    	getPreferenceScreen().addPreference(listOrderCity);
	    	listOrderCity.setSummary("<Choose Desired City>");
		}
		else if ( collection == SystemTypes.getInstance().availableDIDs ) {
			SystemTypes.getInstance().availableDIDs.fillPreference(listOrderNumber, "", new String[0] );
	    	getPreferenceScreen().addPreference(listOrderNumber);
	    	listOrderNumber.setSummary("<Choose Desired Phone Number>");
	    	
	    	// The prices of the first available number are added under the city summary, one line
	    	// for per-minute pricing and one for flat monthly pricing.
	    	AvailableDID did = SystemTypes.getInstance().availableDIDs.getAvailableDID(0);
	    	listOrderCity.setSummary( listOrderCity.getSummary() +
	    		"\n" + Msg.formatDollars("Per Min: $%0 + $%1/mth @ $%2/min", did.perMinuteSetup, did.perMinuteMonthly, did.perMinute)+
	    		"\n" + Msg.formatDollars("Monthly: $%0 + $%1/mth @ $%2/min", did.flatSetup, did.flatMonthly, did.flat) );
	    	
		}
		else if ( collection == SystemTypes.getInstance().intlCities ) {
			SystemTypes.getInstance().intlCities.fillPreference(listOrderCity, "", new String[0] );
			// Local types and the North American toll-free choices label the list as cities. Every
			// other case labels it as area codes, matching the area-code fallback in the city
			// handler.
			if ( type.startsWith("Local") || country.equals("USA ONLY") || country.equals("CANADA + USA") ) {
				listOrderCity.setTitle("City");
				listOrderCity.setDialogTitle("City");
				listOrderCity.setSummary("<Choose Desired City>");
			}
			else {
				listOrderCity.setTitle("Area Code");
				listOrderCity.setDialogTitle("Area Code");
				listOrderCity.setSummary("<Choose Desired Area Code>");
			}
			
	    	getPreferenceScreen().addPreference(listOrderCity);
		}
		else if ( collection == SystemTypes.getInstance().tollFrees ) {
			SystemTypes.getInstance().tollFrees.fillPreference(listOrderNumber, "", new String[0] );
	    	getPreferenceScreen().addPreference(listOrderNumber);
	    	listOrderNumber.setSummary("<Choose Desired Toll Free Number>");
		}
		else if ( collection == SystemTypes.getInstance().vanities ) {
			SystemTypes.getInstance().vanities.fillPreference(listOrderNumber, "", new String[0] );
	    	getPreferenceScreen().addPreference(listOrderNumber);
	    	listOrderNumber.setSummary("<Choose Desired Vanity Number>");
		}

		else if ( collection == SystemTypes.getInstance().servers ) {
			SystemTypes.getInstance().servers.fillPreference(listOrderPop, "", new String[0] );
	    	getPreferenceScreen().addPreference(listOrderPop);
	    	listOrderPop.setSummary("<Choose POP>");
		}

		busy.showSpinner(false);
	}

	@Override
	public void requestFailed( CollectionBase collection, String message, String requestString ) {
		Msg.print("Request Failed");
		busy.showSpinner(false);
		if ( collection == SystemTypes.getInstance().tollFrees ) {
			displayMessage("Search for Toll Free Numbers", "Unable to find any matches to your criteria");
		}
		else if ( collection == SystemTypes.getInstance().vanities ) {
			displayMessage("Search for Vanity Numbers", "Unable to find any matches to your criteria");
		}
	}
	
	
	
	
	//
	// Clear items when changing a value that makes lower level items invalid
	//
	
	private void clearItems( int level ) { 
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();
		
		// Only level -1 removes the type list, so changing the type never hides the type list
		// itself.
		if ( level < 0 ) { 
	    	getPreferenceScreen().removePreference(listOrderType);
		}
		if ( level <= 0 ) {
	    	getPreferenceScreen().removePreference(listOrderCountry);
			editor.putString("listOrderCountry", "");
	    	getPreferenceScreen().removePreference(listOrderCarrier);
			editor.putString("listOrderCarrier", "");
			
	    	getPreferenceScreen().removePreference(textOrderVirtualCode);
			editor.putString("textOrderVirtualCode", "");
		}
		if ( level <= 1 ) {
	    	getPreferenceScreen().removePreference(listOrderProvState);
	    	getPreferenceScreen().removePreference(listOrderSearchType);
			editor.putString("listOrderProvState", "");
			editor.putString("listOrderSearchType", "");

	    	getPreferenceScreen().removePreference(listOrderAreaCode);
			editor.putString("listOrderAreaCode", "");
		}
		if ( level <= 2 ) {
	    	getPreferenceScreen().removePreference(listOrderCity);
	    	getPreferenceScreen().removePreference(textOrderSearchString);
	    	getPreferenceScreen().removePreference(textOrderVanitySearch);
			editor.putString("listOrderCity", "");
			editor.putString("textOrderSearchString", "");
			editor.putString("textOrderVanitySearch", "");
		}
		if ( level <= 3 ) {
	    	getPreferenceScreen().removePreference(listOrderNumber);
	    	getPreferenceScreen().removePreference(textOrderQuantity);
			editor.putString("listOrderNumber", "");
			editor.putString("textOrderQuantity", "");
		}
		if ( level <= 4 ) {
	    	getPreferenceScreen().removePreference(listOrderPlan);
			editor.putString("listOrderPlan", "");
		}
		if ( level <= 5 ) {
	    	getPreferenceScreen().removePreference(listOrderPop);
			editor.putString("listOrderPop", "");
		}
		if ( level <= 6 ) {
	    	getPreferenceScreen().removePreference(listOrderRoutingType);
	    	getPreferenceScreen().removePreference(listOrderRouting);
	    	getPreferenceScreen().removePreference(listOrderBusyType);
	    	getPreferenceScreen().removePreference(listOrderBusy);
	    	getPreferenceScreen().removePreference(listOrderNoAnswerType);
	    	getPreferenceScreen().removePreference(listOrderNoAnswer);
	    	getPreferenceScreen().removePreference(listOrderUnreachableType);
	    	getPreferenceScreen().removePreference(listOrderUnreachable);
	    	getPreferenceScreen().removePreference(listOrderLookup);
			editor.putString("listOrderRoutingType", "");
			editor.putString("listOrderRouting", "");
			editor.putString("listOrderBusyType", "");
			editor.putString("listOrderBusy", "");
			editor.putString("listOrderNoAnswerType", "");
			editor.putString("listOrderNoAnswer", "");
			editor.putString("listOrderUnreachableType", "");
			editor.putString("listOrderUnreachable", "");
			editor.putString("listOrderLookup", "");

	    	// Once the routing lists are hidden, displayRemaining must be able to add them again,
	    	// and the editor no longer counts as changed.
	    	remainingVisible = false;
	 		setChangedState(false);
		}
		
		// All blanked values are written in one commit, after every removal for the level has been
		// applied.
		editor.commit();
	}
}
