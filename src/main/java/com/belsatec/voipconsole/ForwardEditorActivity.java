/*
 * Editor screen for the forward on top of ForwardActivity's stack. It moves the forward's name,
 * number and override into and out of SharedPreferences, using addExt keys that match the ones
 * ForwardEditorFragment looks up.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class ForwardEditorActivity extends EditorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (restart)
			return;
		
		setTitle("Edit Forward");
		this.typeName = "Forward";
		// A new forward has id 0 here.
		this.typeID = ForwardActivity.stack.peek().id;
		
		createFragment(new ForwardEditorFragment());
	}

	@Override
	protected void writePreferences(SharedPreferences.Editor apply) 
	{
		Forward forward = ForwardActivity.stack.peek();

		apply.putString(forward.addExt("textForwardName"), forward.name);
		apply.putString(forward.addExt("textForwardNumber"), forward.number.getNumber());
		apply.putString(forward.addExt("textForwardOverride"), forward.override.getNumber());
	}

	@Override
	protected void readPreferences(SharedPreferences prefs) 
	{
		Forward forward = ForwardActivity.stack.peek();

		// A missing key reads back as an empty string, which gives an empty PhoneNumber for the
		// number fields.
		forward.name = prefs.getString(forward.addExt("textForwardName"), "");
		forward.number = new PhoneNumber(prefs.getString(forward.addExt("textForwardNumber"), ""));
		forward.override = new PhoneNumber(prefs.getString(forward.addExt("textForwardOverride"), ""));
	}

}
