/*
 * Holds one call-hunting entry and converts it between the server form and a list of members. The
 * JSON constructor splits the semicolon-joined members, ring_time and press strings into
 * HuntingMember objects, and saveToServer joins them back into the same three strings as request
 * parameters. The routing methods rewrite member links when a route changes, first resolving
 * account routes to sub-account names so that both sides compare in the same form.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Hunting extends ObjectBase {

	public String order = "follow";
	public String music = "default";
	public String memberList = "";
	public String ringTime = "20";
	public String recording = "default";
	public String language = "en";
	public ArrayList<HuntingMember> huntMembers = new ArrayList<HuntingMember>();

	public Hunting() {
		init();
		// A new entry takes the language of the first loaded hunting, if there is one, instead of
		// the "en" default.
		if (SystemTypes.getInstance().huntings.size() > 0) language = SystemTypes.getInstance().huntings.getHunting(0).language;
	}

	public Hunting(Hunting src) {
		init();
		copy(src);
	}

	public Hunting(JSONObject src) {
		init();

		try {
			id = getInt(src, "callhunting", 0);
			name = src.getString("description");
			memberList = src.getString("members");
			order = src.getString("order");
			music = src.getString("music");
			ringTime = src.getString("ring_time");
			String press = src.getString("press");
			recording = src.getString("recording");
			language = src.getString("language");

			// The three lists are paired by position, so member i gets the i-th link, ring time
			// and press flag, and the number of links decides how many members are made.
			String[] links = memberList.split(";");
			String[] times = ringTime.split(";");
			String[] presses = press.split(";");

			for (int i = 0; i < links.length; i++) {
				huntMembers.add(new HuntingMember(i, links[i], times[i], presses[i]));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void init() {
		elementName = "Call Hunting";
		shortForm = "hunting";
		writeString = "setCallHunting";
	}

	@Override
	protected void copy(ObjectBase src) {
		super.copy(src);

		Hunting that = (Hunting) src;
		this.order = that.order;
		this.music = that.music;
		this.memberList = that.memberList;
		this.ringTime = that.ringTime;
		this.recording = that.recording;
		this.language = that.language;
		// The list itself is new, so adding or removing members does not affect the source, but
		// the HuntingMember objects are shared with it.
		this.huntMembers = new ArrayList<HuntingMember>(that.huntMembers);
	}

	@Override
	public void saveToServer(ViewActivity activity, boolean withExtra, RequestTask task, boolean showBusy) {

		if (task == null) {
			task = activity.requests.getSaveTask("setCallHunting", withExtra, null);
		}

		if (id > 0) task.addParam("callhunting", id);
		task.addParam("description", name);
		task.addParam("order", order);
		task.addParam("music", music);
		task.addParam("recording", recording);
		task.addParam("language", language);

		String members = "";
		String timers = "";
		String presses = "";

		// For example, member A (ring time 20, press1 true) followed by member B (ring time 15,
		// press1 false) gives members "A;B", ring_time "20;15" and press "1;0".
		for (int i = 0; i < huntMembers.size(); i++) {
			HuntingMember member = huntMembers.get(i);
			if (i > 0) {
				members += ";";
				timers += ";";
				presses += ";";
			}
			members += member.link;
			timers += member.ringTime;
			if (member.press1) {
				presses += "1";
			} else {
				presses += "0";
			}
		}
		task.addParam("members", members);
		task.addParam("ring_time", timers);
		task.addParam("press", presses);

		// The parameters are only queued on the task, and the queued save tasks are run here only
		// when showBusy is true.
		if (showBusy) activity.requests.executeSaveTasks();

	}

	@Override
	public int compareTo(ObjectBase another) {
		int comparison = 0;
		Hunting that = (Hunting) another;
		int sortOrder = SystemTypes.getInstance().huntings.sortOrder;
		// Names are compared only for sort order -1 or 0, and under any other order every pair
		// compares equal.
		if (sortOrder == -1 || sortOrder == 0) {
			comparison = this.name.compareTo(that.name);
		}
		return comparison;
	}

	@Override
	public boolean anyValidRoutingChanges(String oldRoute, String newRoute) {
		// Returns true only for a grp, sip, account or fwd target when some member links to the
		// old route and no member already links to the new one. For example, members linked to X
		// but not Y give true for a change from X to Y, while members linked to both give false.
		boolean returnValue = true;
		int foundOld = 0;
		int foundNew = 0;

		RoutingParts oldRouteItem = new RoutingParts(oldRoute);
		if (oldRouteItem.typeLower.equals("account")) {
			SubAccount sub = SystemTypes.getInstance().callAccounts.getSubAccountByName(oldRouteItem.value);
			if (sub != null) oldRouteItem.changeValue(sub.name);
		}
		RoutingParts newRouteItem = new RoutingParts(newRoute);
		if (newRouteItem.typeLower.equals("account")) {
			SubAccount sub = SystemTypes.getInstance().callAccounts.getSubAccountByName(newRouteItem.value);
			if (sub != null) newRouteItem.changeValue(sub.name);
		}

		switch (newRouteItem.typeLower) {
			case "grp":
			case "sip":
			case "account":
			case "fwd":
				for (int i = 0; i < huntMembers.size(); i++) {
					if (huntMembers.get(i).link.equalsIgnoreCase(oldRouteItem.getFullRoute())) foundOld = 1;
					if (huntMembers.get(i).link.equalsIgnoreCase(newRouteItem.getFullRoute())) foundNew = 1;
				}
				if ((foundOld == 0) || (foundNew == 1)) returnValue = false;
				break;
			default:
				returnValue = false;
				break;
		}
		return returnValue;
	}

	@Override
	public void updateRouting(String oldRoute, String newRoute) {
		RoutingParts oldRouteItem = new RoutingParts(oldRoute);
		if (oldRouteItem.typeLower.equals("account")) {
			SubAccount sub = SystemTypes.getInstance().callAccounts.getSubAccountByName(oldRouteItem.value);
			if (sub != null) oldRouteItem.changeValue(sub.name);
		}
		RoutingParts newRouteItem = new RoutingParts(newRoute);
		if (newRouteItem.typeLower.equals("account")) {
			SubAccount sub = SystemTypes.getInstance().callAccounts.getSubAccountByName(newRouteItem.value);
			if (sub != null) newRouteItem.changeValue(sub.name);
		}

		switch (newRouteItem.typeLower) {
			case "grp":
			case "sip":
			case "account":
			case "fwd":
				for (int i = 0; i < huntMembers.size(); i++) {
					// Links are matched against the old full route without regard to case and
					// replaced by the new one, while other target types leave the members
					// unchanged.
					if (huntMembers.get(i).link.equalsIgnoreCase(oldRouteItem.getFullRoute())) huntMembers.get(i).link = newRouteItem.getFullRoute();
				}
				break;
		}
	}

}
