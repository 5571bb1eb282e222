package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.view.View;

/**
 * Preference screen for one member Filter of a group. Edits are written straight into the shared
 * Filter, so resetValues must restore it from originalFilter.
 */
public class FilterGroupEntry extends MultipleBase {

	private EditTextPreference textGroupName = null;
	private EditTextPreference textGroupNumber = null;
	private ListPreference listGroupDid = null;
	private Preference prefGroupDelete = null; 
	private Preference prefRemoveFromGroup = null;
	
	private FilterEditorFragment filterFragment = null;
	private Filter filter = null;

	protected FilterGroupEntry(PreferenceCategory category, Preference parent, EditorFragment parentFragment, DeleteListener listener, boolean newPiece, Filter filter) {
		super(category, parent, parentFragment, listener, newPiece);
		
		this.filterFragment = (FilterEditorFragment)parentFragment;
		this.filter = filter;
		// Snapshot taken before any edit, so that backing out can undo changes already written to
		// the shared filter.
		this.originalFilter = new Filter(filter);
	}

	public FilterGroupEntry()
	{
		// hidden constructor when using addPreferencesFromResource 
		super();
	}
	
	@Override
	protected void initialize()
	{
		super.initialize();
		
		textGroupName = getNewText("Member Name", "editGroupName", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		textGroupNumber = getNewText("Caller ID (# used in place of X)", "editGroupNumber", InputType.TYPE_CLASS_PHONE);
		
		// Only format 0 members have a typed caller ID. The field is still created, and getSummary
		// and updateOurselves still read its summary, but it is removed from the screen.
		if (filter.format != 0)
		{
			// in these other cases, we can't select a caller ID, as it's
			// chosen for us automatically...
			screen.removePreference(textGroupNumber);
		}
		
		listGroupDid = getNewList("DID", "listGroupDid");
		getNewCategory("Options");

		prefGroupDelete = getNewPreference("Remove this Number", "prefGroupDelete");

		// Disassociation is offered only for a filter that was already saved (positive id, not a
		// new piece).
		if (filter != null && !filter.newPiece && filter.id > 0)
		{
			// and it has to exist on the server...
			prefRemoveFromGroup = getNewPreference("Disassociate From Group", "prefRemoveFromGroup");
			setAssociation();

			prefRemoveFromGroup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference arg0) {

					String action;
					String dialogTitle;
					
					if (filter.ungrouped)
					{
						action = "re-associated this member with the Group";
						dialogTitle = "Return to Group";
					}
					else
					{
						action = "disassociate this number form the Group";
						dialogTitle = "Remove from Group";
					}

					final AlertDialog dialog = Alerts.question("Are you sure you want to "+action+"?", dialogTitle, getActivity(), true, "Yes", null, "No", null, "", null);
					
					// Replacing the positive button's listener skips the dialog's own dismissal,
					// so the handler cancels the dialog itself.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
							new View.OnClickListener()
									{
										@Override
										public void onClick(View v) 
										{
											dialog.cancel();
											
											// flip association status, then save
											filter.ungrouped = !filter.ungrouped;
											// The title names the next action, so it must be
											// refreshed after the flag flips.
											setAssociation();																						

											updateOurselves();
										}
									}
					);

					return true;
				}
				
			});
		}
		
		
		textGroupName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference arg0, Object newValue) 
				{				
					String newName = newValue.toString();
					// "Member" in any case counts as no name, so the summary falls back to
					// filter.getMemberName().
					if (newName.equalsIgnoreCase("Member"))
						newName = "";
					
					arg0.setSummary(withMember(newName));				
					filter.memberName = newName;
					updateOurselves();
					
					return true;
				}			
			}		
		);
		

		textGroupNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference arg0, Object newValue) 
				{				
					filter.callerID = new PhoneNumber(newValue.toString());				
					arg0.setSummary(EditorFragment.withNone(filter.callerID.getNumber()));
					updateOurselves();
					
					return true;
				}			
			}		
		);
		
		listGroupDid.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference arg0, Object newValue) 
				{				
					filter.did = newValue.toString();				
					arg0.setSummary(filter.did);
					
					// members without a caller ID and without a name show the DID instead

					if (filter.format != 0 && textGroupName.getText().length() == 0)
					{
						textGroupName.setSummary(filter.did);
					}
						
					updateOurselves();
					
					return true;
				}			
			}		
		);
		
		prefGroupDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
				@Override
				public boolean onPreferenceClick(Preference arg0)
				{
					askDelete("Group Member");
					
					return true;
				}
			}
		);
			

		beginDialog();
	}
	
	@Override
	protected String getTitle()
	{
		// Disassociated members show a fixed marker instead of their name.
		String name = "";
		
		if (filter.ungrouped)
			name = "[Disassociated]";
		else
			name = textGroupName.getSummary().toString();

		return name;
	}

	@Override
	protected String getSummary()
	{
		// Formats 1 to 4 show fixed labels. Format 0 and any unknown code show the caller ID
		// summary.
		switch(filter.format)
		{
		case 1:
			return "Anonymous";
		case 2:
			return "Non-North American";
		case 3:
			return "All Phonebooke";
		case 4:
			return "Phonebook Group: " + filter.group;
		default:
			return textGroupNumber.getSummary().toString();
		}
	}

	@Override
	protected void assignValuesToControls(SharedPreferences.Editor preferences) 
	{
		textGroupName.setText(filter.memberName);
		textGroupName.setSummary(withMember(filter.memberName));

		textGroupNumber.setText(filter.callerID.getNumber());
		textGroupNumber.setSummary(EditorFragment.withNone(filter.callerID.getNumber()));

		String defaultDID = "";
		
		// "all" is kept as is. Any other DID number is turned into its display name for the list.
		if (!filter.did.equalsIgnoreCase("all"))
			defaultDID = SystemTypes.getInstance().dids.findNameByNumber(new PhoneNumber(filter.did));
		else
			defaultDID = "all";
						
		SystemTypes.getInstance().dids.fillPreference(listGroupDid, defaultDID, new String[0]);
	}
	
	@Override
	protected void updateOurselves(SharedPreferences.Editor apply) 
	{
		// The stored values are the shown summaries, not the raw entered text.
		apply.putString("textGroupName", textGroupName.getSummary().toString());
		apply.putString("textGroupNumber", textGroupNumber.getSummary().toString());
		// Marks the filter as changed, which confirmValidity passes on to the parent fragment.
		filter.changed = true;
	}	

	@Override
	protected void updateParentCommit(SharedPreferences prefs)
	{
		filter.newPiece = false; // definitely once it has values from user...
	}

	@Override
	public boolean confirmValidity()
	{
		// check for dupes on caller ID/assigned DID... some are exceptions, blanks, and names
		// that would no longer exist/have not been added yet, so we could be in an intermediate
		// state where things "conflict" but it's a temporary/acceptable internal state...

		textGroupName.getSummary().toString().equalsIgnoreCase("Member");

		PhoneNumber destNumber = null;
		String actualValue = "";
				
		switch (filter.format)
		{
		default:
			// numbering that we can count as a duplicate if we need to.
			
			destNumber = new PhoneNumber(textGroupNumber.getSummary().toString());
			actualValue = destNumber.getRaw();
			
			// NOT blank in this case, it can be in others...
			
			if (actualValue.length() == 0)
			{
				tester.showError("'Caller ID' must not be blank for this Group Member");
				return false;
			}
			break;
		case 1:
			actualValue = "i";
			break;
		case 2:
			actualValue = "0";
			break;
		case 3:
			actualValue = "p";
			break;
		case 4:
			actualValue = "p:"+filter.phonebookGroup;
			break;
		}

		// do not allow anything to use a caller ID that's already used by one of the other members (its other
		// numbers are allowed to be used elsewhere, it's just not allowed to use the same one twice.

		String selectedDidNumber = SystemTypes.getInstance().dids.findNumberByName(filter.did);

		for (Filter next : FilterEditorFragment.preferenceMap.values())
		{
			// don't compare to yourself
			
			if (next.getUniqueID() != filter.getUniqueID())
			{
				// For format 0, a DID conflict needs the same caller ID plus either both on "all"
				// or the same DID. For other formats, any two members both on "all" or on the same
				// DID conflict.
				if (filter.format == 0)
				{
					if (!(next.isMatch(filter)))
					{
						if (actualValue.equals(next.callerID.getRaw()))	
						{
							// checks for a collision on DIDs only

							if (next.did.equalsIgnoreCase("all") && filter.did.equalsIgnoreCase("all"))
							{
								tester.showError("Another member of this Filter group with this Caller ID is already assigned to ALL DIDs.");
								return false;
							}
							
							if (selectedDidNumber.equalsIgnoreCase(next.did))
							{
								tester.showError("Another member of this Filter group with the same Caller ID is already using the selected DID. Choose one that is not already assigned.");
								return false;
							}							
						}
					}
					
					// also make sure no other Filter already uses this caller ID
	
					for (int i = 0; i < SystemTypes.getInstance().filters.size(); i++)
					{
						Filter nextFilter = SystemTypes.getInstance().filters.getFilter(i);
						
						// cannot conflict with itself, even if it's just switched out, so only
						// check with *other* group headers...
						
						if (!(nextFilter.grouped && nextFilter.getNameAndRouting().equals(FilterActivity.stack.peek().getNameAndRouting())))
						{
							if (actualValue.equals(nextFilter.callerID.getRaw()))
							{
								tester.showError(Msg.format("You have already used the value:\n\n - %0\n\nfor Caller ID in a another Filter", destNumber.getNumber()));							
								return false;
							}
						}
					}
				}
				else
				{
					// checks for a collision on DIDs only
	
					if (next.did.equalsIgnoreCase("all") && filter.did.equalsIgnoreCase("all"))
					{
						tester.showError("Another member of this Filter group is already assigned to ALL DIDs.");
						return false;
					}
					
					if (selectedDidNumber.equalsIgnoreCase(next.did))
					{
						tester.showError("Another member of this Filter group is already using the selected DID. Choose one that is not already assigned.");
						return false;
					}				
				}
			}
		}
		
		
		// now, let's convert the DID name back to a number...
		
		filter.did = selectedDidNumber;
		
		// alert parent if we changed one - it needs to know to save the group before returning...
		
		if (this.filter.changed)
			filterFragment.membersChanged = true;
		
		return super.confirmValidity();
	}

	private String withMember(String name)
	{
		// An empty name or "member" in any case falls back to the filter's own member name.
		if (name.length() != 0 && !name.equalsIgnoreCase("member"))
			return name;

		return filter.getMemberName();
	}

	private Filter originalFilter = null;
	
	@Override
	protected void resetValues()
	{
		// these need to be reverted, as they are counted against other filter entries,
		// and thus will cause false dupes if we allow changes to here to remain when pressing
		// ESC/BACK...
				
		filter.copy(originalFilter);
		
		super.resetValues();
	}

	private void setAssociation()
	{
		// The title names the action the next click performs, not the current state.
		if (filter.ungrouped)
		{
			prefRemoveFromGroup.setTitle("Re-Associate with Group");
		}
		else
		{
			prefRemoveFromGroup.setTitle("Disassociate from Group");
		}
	}
	
}
