/*
 * Editor screen for the filter on top of FilterActivity.stack. onCreate titles it by whether that
 * filter is grouped and reads optional intent extras. writePreferences copies the filter's fields
 * into preference keys made per filter by addExt, and readPreferences rebuilds the filter from
 * those keys. exitResponse turns a positive answer with special changes into result code 3334 or
 * 3335 for the caller.
 */
package com.belsatec.voipconsole;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class FilterEditorActivity extends EditorActivity
    {
    /**
     * ids comes from the "Array" extra; additions collects the extras "Add0" to "AddN-1", where N
     * is given by "Additions".
     */
    public ArrayList<String> ids = null, additions = new ArrayList<>();
    public boolean convert = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // When the base class flags a restart, the rest of the setup is skipped.
        if(restart)
            return;

        if(FilterActivity.stack.peek().grouped)
            setTitle("Edit Filter Group");
        else
            setTitle("Edit Filter");

        typeName = "Filter";
        typeID = FilterActivity.stack.peek().id;

        if(getIntent().hasExtra("Array"))
            ids = getIntent().getStringArrayListExtra("Array");

        if(getIntent().hasExtra("Additions"))
            {
            // The count arrives as a string; indices with no matching extra are skipped.
            int additionCount = Integer.parseInt(getIntent().getStringExtra("Additions"));

            for(int i = 0; i < additionCount; i++)
                if(getIntent().hasExtra("Add" + i))
                    additions.add(getIntent().getStringExtra("Add" + i));
            }

        // Only the presence of "Convert" matters; its value is ignored.
        if(getIntent().hasExtra("Convert"))
            convert = true;

        createFragment(new FilterEditorFragment());
        }

    @Override
    protected boolean specialChanged()
        {
        return fragment.specialChanged();
        }

    @Override
    protected void writePreferences(SharedPreferences.Editor editor)
        {
        Filter filter = FilterActivity.stack.peek();

        // The note is stored under the name key; readPreferences reads it back into both name and
        // note.
        editor.putString(filter.addExt("textFilterName"),filter.note);
        editor.putString(filter.addExt("textFilterSecondary"),filter.memberName);

        editor.putString(filter.addExt("textFilterCallerID"),filter.callerID.getNumber());
        }

    @Override
    protected void readPreferences(SharedPreferences preferences)
        {
        Filter filter = FilterActivity.stack.peek();

        filter.name = preferences.getString(filter.addExt("textFilterName"),"");
        filter.note = filter.name;
        if(!filter.grouped)
            filter.memberName = preferences.getString(filter.addExt("textFilterSecondary"),"");

        filter.callerIDText = preferences.getString(filter.addExt("textFilterCallerID"),"");

        filter.format = SystemTypes.getInstance().formats.reverse(preferences.getString(filter.addExt("listFilterFormat"),""));
        // Reset so that only format 0 below carries a real number.
        filter.callerID = new PhoneNumber("");

        filter.phonebookGroup = SystemTypes.getInstance().phoneGroup.reverse(preferences.getString(filter.addExt("listFilterGroup"),""));

        // Format 0 keeps the typed number and shows '#' as 'X'; formats 1 to 4 store fixed codes,
        // with format 4 adding the phonebook group, so group 3 gives "p:3".
        switch(filter.format)
            {
            case 0:
                filter.callerID = new PhoneNumber(filter.callerIDText);
                filter.callerIDText = filter.callerIDText.replace("#","X");
                break;
            case 1:
                filter.callerIDText = "0";
                break;
            case 2:
                filter.callerIDText = "i";
                break;
            case 3:
                filter.callerIDText = "p";
                break;
            case 4:
                filter.callerIDText = "p:" + filter.phonebookGroup;
                break;
            }

        // Defaults to "all"; any other value is a DID name turned into its number.
        filter.did = preferences.getString(filter.addExt("listFilterDID"),"all");
        if(!filter.did.equalsIgnoreCase("all"))
            filter.did = SystemTypes.getInstance().dids.findNumberByName(filter.did);

        filter.routing = Converters.getRouting(preferences,filter.addExt("listFilterRouting"));
        filter.busy = Converters.getRouting(preferences,filter.addExt("listFilterBusy"));
        filter.noAnswer = Converters.getRouting(preferences,filter.addExt("listFilterNoAnswer"));
        filter.unreachable = Converters.getRouting(preferences,filter.addExt("listFilterUnreachable"));

        // A non-grouped filter whose name-and-routing key equals an existing grouped filter's key
        // is marked newlyGrouped; the scan stops at the first match.
        if(!filter.grouped)
            {
            String nameAndRouting = filter.getNameAndRouting();

            for(int i = 0; i < SystemTypes.getInstance().filters.size(); i++)
                {
                Filter existing = SystemTypes.getInstance().filters.getFilter(i);

                if(!existing.grouped)
                    continue;

                if(existing.getNameAndRouting().equals(nameAndRouting))
                    {
                    filter.newlyGrouped = true;
                    break;
                    }
                }
            }
        }

    @Override
    public void exitResponse(int response)
        {
        if(response == DialogInterface.BUTTON_POSITIVE && specialChanged())
            {
            Filter filter = FilterActivity.stack.peek();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
            if(preferences.getBoolean(filter.addExt("checkAddAsterisk"),false))
                {
                // A missing or unparsable digit count falls back to 10.
                String digitsText = preferences.getString(filter.addExt("listAsteriskDigits"),"10");
                int digits = 10;

                try
                    {
                    digits = Integer.parseInt(digitsText);
                    }
                catch (Exception tempError)
                    {
                    digits = 10;
                    }

                // Only a positive digit count returns 3334; zero or negative falls through to
                // 3335.
                if(digits > 0)
                    {
                    setResult(3334);
                    super.onBackPressed();
                    OS.exitAnimation(this);
                    return;
                    }
                }

            setResult(3335);
            super.onBackPressed();
            OS.exitAnimation(this);
            return;
            }

        // Any other response, or a positive one without special changes, goes to the base
        // handling.
        super.exitResponse(response);
        }
    }
