/*
 * Hosts the filter action editor fragment and moves values between shared preferences and the
 * action on top of FilterActionActivity.stack, using keys passed through that action's addExt.
 * readPreferences rebuilds the whole action from the stored editor values, while writePreferences
 * stores only its name.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.HashMap;

public class FilterActionEditorActivity extends EditorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When EditorActivity.restart is set, setup stops here, so no title, type name, menu or
		// fragment is created.
		if (EditorActivity.restart) {
			return;
		}

		setTitle("Edit Filter Action");
		typeName = "Action";
		menuID = R.menu.filter_action_editor;
		createFragment(new FilterActionEditorFragment());
	}

	@Override
	protected void writePreferences(SharedPreferences.Editor editor) {
		FilterAction filterAction = FilterActionActivity.stack.peek();
		editor.putString(filterAction.addExt("textActionName"),
				filterAction.name);
	}

	@Override
	protected void readPreferences(SharedPreferences settings) {
		FilterAction filterAction = FilterActionActivity.stack.peek();
		// The link type must be read first because it chooses where routing comes from. Type 0
		// takes the routing preference via Converters.getRouting, type 1 resolves the name in
		// listActionFilter as a filter, and any other value resolves that same key as a group
		// name.
		filterAction.linkType = Integer.parseInt(settings.getString(
				filterAction.addExt("listActionType"), "0"));
		filterAction.name = settings.getString(
				filterAction.addExt("textActionName"), "");
		if (filterAction.linkType == 0) {
			filterAction.routing = Converters.getRouting(settings,
					filterAction.addExt("listActionRouting"));
		} else if (filterAction.linkType == 1) {
			String filterName = settings.getString(
					filterAction.addExt("listActionFilter"), "");
			filterAction.routing = FilterAction.findFilterString(filterName);
		} else {
			String groupName = settings.getString(
					filterAction.addExt("listActionFilter"), "");
			filterAction.routing = FilterAction.findFilterGroupString(groupName);
		}
		// Colour is stored by display name and mapped back through colors.reverse, defaulting to
		// White. The override index is parsed from its string value and defaults to 0.
		filterAction.color = SystemTypes.getInstance().colors.reverse(settings
				.getString(filterAction.addExt("listActionColor"), "White"));
		filterAction.applyName = Integer.parseInt(settings.getString(
				filterAction.addExt("listActionOverride"), "0"));
		filterAction.applyOut = settings.getBoolean(
				filterAction.addExt("checkActionApplyOutgoing"), false);
		filterAction.applyIn = settings.getBoolean(
				filterAction.addExt("checkActionApplyIncoming"), false);
		filterAction.hideOut = settings.getBoolean(
				filterAction.addExt("checkActionHideOutgoing"), false);
		filterAction.hideIn = settings.getBoolean(
				filterAction.addExt("checkActionHideIncoming"), false);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem mItem) {
		// The help item opens the FilterActions page in a web view, and the item is still passed
		// to super afterward.
		if (mItem.getItemId() == R.id.action_help) {
			HashMap<String, String> extras = new HashMap<>(1);
			extras.put("page", "FilterActions.htm");
			MainActivity.getInstance().launchActivity(WebViewActivity.class,
					extras, this);
		}
		return super.onMenuItemSelected(featureId, mItem);
	}
}
