package com.belsatec.voipconsole;

import java.util.HashMap;

import org.json.JSONObject;

public class InternationalCityCollection extends CollectionBase {
	
	// The country whose cities are listed:
	private int countryID = 0;
	
	// Some countries have cities and some do not:
	private boolean hasCity = true;

	// Current cities and area codes:
	private final HashMap<String, InternationalCity> cities = new HashMap<String, InternationalCity>();
	/**
	 * Both maps are keyed by one field. A later city with the same name or area code replaces the
	 * earlier one in the map, while members keeps every entry.
	 */
	private final HashMap<String, InternationalCity> codes = new HashMap<String, InternationalCity>();
	
	public InternationalCityCollection(String nameKey, int countryID) {
		
		// Just call the base:
		super(nameKey);
		
		// Record the country that is being used:
		this.countryID = countryID;
	}
	
	// Add the child item:
	@Override
	protected void addItem(JSONObject object) {
		
		// Get the city from the basic object we already have:
		InternationalCity city = new InternationalCity(object);
		
		// Save it:
		addMember(city);
		
		this.cities.put(city.name, city);
		this.codes.put(city.areaCode, city);
		
		// Detect if no cities: a TOLLFREE or NATIONAL entry indicates this:
		if (hasCity && (city.name.equals("TOLLFREE") || city.name.equals("NATIONAL")))
			hasCity = false;
		
		// Run the base to finish off:
		super.addItem(object);	
	}
	
	/**
	 * The index follows members in the order the items were added.
	 */
	public InternationalCity getInternationalCity(int which) {
		return (InternationalCity)members.get(which);
	}
	
	public InternationalCity getByName(String name) {
		return cities.get(name);
	}
	
	public InternationalCity getByAreaCode(String areaCode) {
		return codes.get(areaCode);
	}
	
	/* addExtraParameters()
	 * 
	 * This method is called by the requestFull method (Collection parent base) when additional
	 * parameters need to be supplied to the new task in order to fulfil the required information for
	 * the type of collection being handled.
	 */
	@Override
	public void addExtraParameters() {
		// The country ID comes from the constructor and is sent with every request made by this
		// collection.
		task.addParam("country_id", countryID);
	}
	
	/**
	 * hasCity is never set back to true, so one TOLLFREE or NATIONAL entry switches the labels for
	 * the whole list. For example, area code "20" with stock 5 is shown as "20 (5 in stock)", and
	 * an empty code shows the id instead.
	 */
	@ Override
	public String[] getNames() {
		
		// Does this country have cities?
		if (hasCity) {
			
			// Yes, it does, just use regular operation:
			return super.getNames();
		}
		
		// It does not have cities, so we should show it differently:
		
		// One for each member:
		String[] result = new String[members.size()];
		
		// Loop through and get the code plus current stock available for each:
		for (int i=0; i<members.size(); i++) {
			
			// Get i'th city:
			InternationalCity city = getInternationalCity(i);
			
			// If no code is provided, we show the id:
			if (city.areaCode.length() == 0)
				result[i] = Msg.format("%0 (%1 in stock)", city.id, city.stock);
			
			// Otherwise we show the area code:
			else
				result[i] = Msg.format("%0 (%1 in stock)", city.areaCode, city.stock);
		}
		
		// Return values:
		return result;
	}
}
