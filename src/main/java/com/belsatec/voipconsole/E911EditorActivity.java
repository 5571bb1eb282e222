/*
 * Hosts the E911 editor fragment and wires its menu to the fragment's local-storage and server
 * reload actions. The reload-local and clear-local items are enabled only while a stored record
 * exists for the DID, and they are switched when the user clears or saves. Leaving with unsaved
 * edits asks whether to save them locally. The skipBack flag lets the second back call, made from
 * the dialog, pass straight through.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class E911EditorActivity extends EditorActivity {
    private boolean initInclude = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the inherited restart flag is set, this returns before setting the title and
        // creating the fragment.
        if (restart) return;

        setTitle("E911 Info");

        // The e911 menu is chosen here; onCreateOptionsMenu and enableLocalOptions expect its
        // reload and clear items.
        menuID = R.menu.e911;
        createFragment(new E911EditorFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // Without a stored record, the local reload and clear entries are disabled; the null
        // checks cover a menu lacking them.
        if (!((E911EditorFragment) fragment).e911.hasLocalStorage()) {
            MenuItem item = menu.findItem(R.id.action_reload_local);
            if (item != null) item.setEnabled(false);

            item = menu.findItem(R.id.action_clear_local);
            if (item != null) item.setEnabled(false);
        }

        fragment.forceCheckMark();
        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                // Cancel behaves like back, including the unsaved-changes prompt.
                onBackPressed();
                return true;
            default:
                return super.onMenuItemSelected(featureID, item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        E911EditorFragment frag = (E911EditorFragment) fragment;

        switch (item.getItemId()) {
            case R.id.action_reload_local:
                frag.reloadLocalStorage();
                break;
            case R.id.action_clear_local:
                frag.clearLocalStorage();
                // After clearing, the local entries are turned off because nothing is stored any
                // more.
                enableLocalOptions(false);
                break;
            case R.id.action_reload_server:
                frag.reloadServer();
                break;
        }
        // The inherited handling still runs after each case.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The first call sets skipBack; the Yes and No buttons call onBackPressed again, which
        // then goes straight to the inherited handler and leaves.
        if (!skipBack) {
            skipBack = true;
            if (fragment.isChanged()) {
                final AlertDialog dialog = Alerts.question("Save changes to Local Storage?", "E911 was Changed", this, true, "Yes", null, "No", null, "Cancel", null);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        E911EditorFragment frag = (E911EditorFragment) fragment;
                        // Copies the edited views into the record before writing it.
                        frag.readAllValues();
                        frag.e911.saveToLocalStorage();
                        enableLocalOptions(true);
                        dialog.dismiss();
                        E911EditorActivity.this.onBackPressed();
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        E911EditorActivity.this.onBackPressed();
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Cancel resets skipBack, so the next back press prompts again instead of
                        // leaving.
                        skipBack = false;
                    }
                });
            } else super.onBackPressed();
        } else super.onBackPressed();
    }

    public void enableLocalOptions(boolean value) {
        // Uses the inherited optionsMenu; items not found are skipped.
        MenuItem item = optionsMenu.findItem(R.id.action_reload_local);
        if (item != null) item.setEnabled(value);

        item = optionsMenu.findItem(R.id.action_clear_local);
        if (item != null) item.setEnabled(value);
    }


}
