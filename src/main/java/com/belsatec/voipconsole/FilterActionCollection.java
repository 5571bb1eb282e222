/*
 * Holds the filter actions for an account, loaded from and saved to one shared-preferences string
 * whose entries are separated by backticks. Each member is indexed in two maps, by its routing and
 * by its extended routing, with link type 2 actions kept in groupMap so that lookups can prefer
 * non-group matches. The editor reads members by index and checks names and routings against them.
 * saveActions writes the current members back under the stored filename, and backup and restore
 * copy the per-account string to and from a JSON object.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterActionCollection extends CollectionBase {
	private final HashMap<String, FilterAction> routingMap = new HashMap<>();
	private final HashMap<String, FilterAction> groupMap = new HashMap<>();

	private String filename = "";

	public FilterActionCollection() {
		super("");

		init(SystemTypes.getInstance().accounts.getFullName("FilterActions"));
	}

	public FilterActionCollection(String filename) {
		super("");

		init(filename);
	}

	/**
	 * Strings of five characters or fewer, including the empty default, count as no saved actions.
	 * Otherwise each backtick-separated piece is parsed by the FilterAction constructor and added
	 * through addMember, so both maps get filled.
	 */
	private void init(String filename) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(OS.appContext);
		this.filename = filename;
		useKey = true;
		sortOrder = 0;
		String filterActions = settings.getString(filename, "");
		if (filterActions.length() > 5) {
			String[] filters = filterActions.split("`");
			for (String aFilter : filters) {
				addMember(new FilterAction(aFilter));
			}
		}
		this.valid = true;
	}

	@Override
	public void addMember(ObjectBase obj) {
		// Both puts overwrite earlier entries, so when two members share a routing, the one added
		// later wins the lookup while both stay in members.
		FilterAction curAction = (FilterAction) obj;
		if (curAction.linkType == 2) {
			groupMap.put(curAction.routing, curAction);
			groupMap.put(curAction.getExtendedRouting(), curAction);
		} else {
			routingMap.put(curAction.routing, curAction);
			routingMap.put(curAction.getExtendedRouting(), curAction);
		}
		super.addMember(obj);
	}

	public void backup(JSONObject json, Account curAcct) {
		// Copies the account's raw saved string, not the in-memory members, so unsaved edits are
		// not included. Nothing is put into json when the saved string is five characters or
		// shorter.
		try {
			JSONArray jArray = new JSONArray();
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(OS.appContext);
			String asPrefString = curAcct.getFullName("FilterActions");
			String savedActions = settings.getString(asPrefString, "");
			if (savedActions.length() > 5) {
				String[] filters = savedActions.split("`");
				for (String tmpFilter : filters) {
					jArray.put(tmpFilter);
				}
				json.put(asPrefString, jArray);
			}
			valid = true;
		} catch (JSONException ignored) {
		}
	}

	public void restore(JSONObject json, Account curAcct) {
		try {
			// Clearing comes first so that map entries from the previous contents cannot match. If
			// json has no array under the account's key, getJSONArray throws, the exception is
			// swallowed and the collection stays empty without saving.
			internalClear();
			filename = curAcct.getFullName("FilterActions");
			JSONArray jArray = json.getJSONArray(filename);
			FilterAction curAction;
			for (int x = 0; x < jArray.length(); x++) {
				curAction = new FilterAction(jArray.getString(x));
				addMember(curAction);
			}
			saveActions();
			valid = true;
		} catch (JSONException ignored) {
		}
	}

	@Override
	public CollectionBase internalClear() {
		routingMap.clear();
		groupMap.clear();
		return super.internalClear();
	}

	/**
	 * Non-group matches take priority. groupMap is consulted only when routingMap lacks the key,
	 * and the result is null if neither map has it.
	 */
	public FilterAction findRouting(String routing) {
		if (routingMap.containsKey(routing)) {
			return routingMap.get(routing);
		} else {
			return groupMap.get(routing);
		}
	}

	public FilterAction findRouting(String routing, boolean incoming) {
		// Keys take the "routing~flag~flag" shape built by Msg.format. The both-true key is tried
		// first, then, for incoming, the key with the first flag false, or, for outgoing, the key
		// with the second flag false. Each key is searched in routingMap before groupMap.
		String lookFor1;
		String lookFor2;

		if (incoming) {
			lookFor1 = Msg.format("%0~%1~%2", routing, true, true);
			lookFor2 = Msg.format("%0~%1~%2", routing, false, true);
		} else {
			lookFor1 = Msg.format("%0~%1~%2", routing, true, true);
			lookFor2 = Msg.format("%0~%1~%2", routing, true, false);
		}

		if (routingMap.containsKey(lookFor1)) {
			return routingMap.get(lookFor1);
		}

		if (routingMap.containsKey(lookFor2)) {
			return routingMap.get(lookFor2);
		}

		if (groupMap.containsKey(lookFor1)) {
			return groupMap.get(lookFor1);
		}

		if (groupMap.containsKey(lookFor2)) {
			return groupMap.get(lookFor2);
		}

		return null;
	}

	public void saveActions() {
		// Members are joined in list order with a backtick between them, matching the split in
		// init, and commit writes synchronously.
		StringBuilder filterList = new StringBuilder();

		for (int x = 0; x < members.size(); x++) {
			filterList.append(getFilterAction(x).toString());
			if (x < members.size() - 1) {
				filterList.append("`");
			}
		}

		PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit()
				.putString(filename, filterList.toString()).commit();
	}

	public FilterAction getFilterAction(int index) {
		return (FilterAction) members.get(index);
	}

	/**
	 * Stops at the first member whose name matches case-insensitively, and reports a duplicate
	 * only when that member is not curAction.
	 */
	public boolean isDuplicateName(FilterAction action, FilterAction curAction) {
		for (int x = 0; x < members.size(); x++) {
			if (getFilterAction(x).name.compareToIgnoreCase(action.name) == 0) {
				return getFilterAction(x) != curAction;
			}
		}
		return false;
	}

	public boolean isDuplicateRouting(FilterAction action,
			FilterAction curAction) {
		FilterAction found = findRouting(action.routing);
		// Return true if found is not null and found not equal to current
		return found != null & found != curAction;
	}
}
