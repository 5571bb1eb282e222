/*
 * Edits one Phonebook entry through a screen of preference controls, and each listener writes its
 * change straight into the shared book object. The constructor keeps a snapshot of the entry so
 * resetValues can restore it. initialize builds the controls and attaches their listeners, and
 * assignValuesToControls loads the entry's fields into those controls. The Type list decides
 * whether the plain Number field or the SIP URI list is on screen, and confirmValidity checks the
 * required fields for that choice before handing over to the base check.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;

public class PhonebookMember extends MultipleBase{
		
	private ListPreference listSpeeddial = null;		
	private ListPreference listGroup = null;
	private ListPreference listType = null;	
	private EditTextPreference textNumber = null;
	private ListPreference listSIP = null;	
	private EditTextPreference textCallerID = null;
	private EditTextPreference textNote = null;	
	private Preference prefDelete = null;
	
	private Phonebook book = null;
	private Phonebook originalBook = null;
	private PhonebookEditorFragment phoneFragment = null;
		
	public PhonebookMember(PreferenceCategory category, Preference parent, EditorFragment parentFragment, DeleteListener listener, Phonebook book, boolean newPiece){
		
		super(category,parent,parentFragment,listener,newPiece); 		

		this.book = book;
		// Snapshot taken before any edit, so resetValues can copy the unedited entry back into
		// book.
		originalBook = new Phonebook(book);
		// The cast needs the parent fragment to be a PhonebookEditorFragment; any other fragment
		// throws ClassCastException here.
		phoneFragment = (PhonebookEditorFragment) parentFragment;
	}
	
	@Override
	protected void initialize(){

		super.initialize();
				
		textNote = getNewText("Note", "textPhonebookNote", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);			
		listSpeeddial = getNewList("Speeddial","listPhonebookSpeeddial");					
		listType = getNewList("Type", "listPhonebookType", R.array.array_phonebook_type, R.array.array_phonebook_type_human);
		textNumber = getNewText("Number","textPhonebookNumber", InputType.TYPE_CLASS_PHONE);
		listSIP = getNewList("SIP URI","listPhonebookSIP");		
		textCallerID = getNewText("Caller ID Override","textPhonebookCallerID",InputType.TYPE_CLASS_PHONE);
				
		listGroup = getNewList("Group","listPhoneGroup");		
				
		getNewCategory("Options");
		
		prefDelete = getNewPreference("Remove this Number","prefPhonebookDelete");
		
		listSpeeddial.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){	        		

			@Override
			public boolean onPreferenceChange(Preference pref, Object value){
					
				// Edits land in book at once rather than at commit, which is why resetValues must
				// restore from originalBook.
				book.speeddial = value.toString();
				pref.setSummary(withNone(book.speeddial));
				updateOurselves();
					
				return true;
			}
		});		
		
		listGroup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){	        		

			@Override
			public boolean onPreferenceChange(Preference pref, Object value){
					
				// Group entry values are numeric IDs, and a value that is not an integer throws
				// NumberFormatException; the name shown as summary is looked up from that ID.
				book.groupID = Integer.parseInt(value.toString());
				book.groupName = SystemTypes.getInstance().phoneGroup.getName(book.groupID);							
				pref.setSummary(book.groupName);
				updateOurselves();
					
				return true;
			}
		});		
					
		textNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){	        		

			@Override
			public boolean onPreferenceChange(Preference pref, Object value){
					
				book.number = new PhoneNumber(value.toString());
				pref.setSummary(withNone(book.number.getNumber()));
				updateOurselves();
					
				return true;
			}
		});
							
		// Type "0" is a plain number and shows textNumber; any other value shows listSIP instead.
		// The visible control changes here, and book's sipID follows the chosen type.
		listType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){	        		

			@Override
			public boolean onPreferenceChange(Preference pref, Object value){
				
				if (value.toString().equals("0")){ 
					
					screen.removePreference(listSIP);
					screen.addPreference(textNumber);
					book.sipID = 0;
    			} else {
    				
    				screen.removePreference(textNumber);
    				screen.addPreference(listSIP);
    				// listSIP's own listener has not fired for this change, so sipID is resolved
    				// from the value the list already holds.
    				book.sipID = SystemTypes.getInstance().uris.reverse(listSIP.getValue());
    			}    			
    			updateOurselves();
    			
    			return true;
			}
		});
		
		listSIP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){	        		

			@Override
			public boolean onPreferenceChange(Preference pref, Object value){
					
				// The SIP list holds URI strings, and reverse turns the chosen string into the ID
				// stored in sipID.
				book.sipID = SystemTypes.getInstance().uris.reverse(value.toString());
				updateOurselves();
					
				return true;
			}
		});
		
		textCallerID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){	        		

			@Override
			public boolean onPreferenceChange(Preference pref, Object value){
					
				book.callerID = new PhoneNumber(value.toString());
				pref.setSummary(withNone(book.callerID.getNumber()));
				updateOurselves();
					
				return true;
			}
		});		
		
		textNote.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){	        		

			@Override
			public boolean onPreferenceChange(Preference pref, Object value){
					
				book.note = value.toString();
				pref.setSummary(withNone(book.note));
				updateOurselves();
					
				return true;
			}
		});
		
		prefDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				askDelete("Phonebook Member");
				return true;
			}			
		});	
		
		// Called last, after every control and listener has been created.
		beginDialog();	
	}	
	
	@Override
	protected String getTitle(){

	return book.getTitle();
	}

	@Override
	protected String getSummary(){

	return book.getSummary();
	}	
	
	@Override
	protected void assignValuesToControls(SharedPreferences.Editor e){
		
		// Text values go through the editor under the same keys the controls were created with.
		e.putString("textPhonebookNumber", book.number.getNumber());	        		
		e.putString("textPhonebookCallerID", book.callerID.getNumber());
		e.putString("textPhonebookNote", book.note);			  		
		
		// The SIP list gets an extra "+<None>" choice along with the known URIs.
		SystemTypes.getInstance().uris.fillPreference(listSIP, book.sipID, new String[]{"+<None>"});
		phoneFragment.fillSpeedDials(listSpeeddial, book.speeddial);
		phoneFragment.fillGroups(listGroup, book.groupName, book.groupID, false);								
					
		String[] array = getActivity().getResources().getStringArray(R.array.array_phonebook_type_human);
		
		// A positive sipID means a SIP entry, so the Number field is hidden and Type shows index
		// 1. Zero or a negative value means a plain number, so the SIP list is hidden, Type shows
		// index 0 and the Number field is filled. The human-readable type array must hold at least
		// two entries.
		if (book.sipID > 0){
	    	
			getPreferenceScreen().removePreference(textNumber);
	    	listType.setSummary(array[1]);
	    	listType.setValueIndex(1);
	    	
		} else {
	    	
			getPreferenceScreen().removePreference(listSIP);
	    	listType.setSummary(array[0]);
	    	listType.setValueIndex(0);
	    	
	    	textNumber.setText(book.number.getNumber());
	    	textNumber.setSummary(getPhoneSummary(book.number));
	    }
		
		textCallerID.setText(book.callerID.getNumber());
		textCallerID.setSummary(getPhoneSummary(book.callerID));
		
		textNote.setText(book.note);
		textNote.setSummary(withNone(book.note));	        		        		
	}	

	@Override
	protected void updateOurselves(SharedPreferences.Editor e){			
				
		// Only flags the entry as modified, because the listeners have already written the field
		// values.
		book.changed = true;		
	}
	
	@Override
	protected void updateParentCommit(SharedPreferences prefs){
		
		// Once committed the entry is no longer new, and the editor's group lists are refilled
		// since the group may have changed.
		book.newPiece = false;
		phoneFragment.refillGroups();
	}
	
	@Override
	protected void resetValues(){
		
		// book is restored from the snapshot before the base reset runs.
		book.copy(originalBook);
		super.resetValues();
	}
	
	public boolean confirmValidity(){
		
		// Type "1" is a SIP entry and needs both a chosen URI and an assigned speeddial; any other
		// type needs a non-empty Number. The first failed check shows its error and returns false,
		// so the base check runs only when these pass.
		if (listType.getValue().equals("1")){
			
			if (listSIP.getValue().equalsIgnoreCase("<None>")){
				
				showError("You must select a SIP URI");
				return false;
			}
			
			if (listSpeeddial.getValue().equalsIgnoreCase("not assigned")){
				
				showError("You must assign a Speeddial for a SIP entry");
				return false;
			}
			
		} else if (textNumber.getText().length() == 0){
			
			showError("You must provide a Number");
			return false;
		}
		
	return super.confirmValidity();	
	}
}
