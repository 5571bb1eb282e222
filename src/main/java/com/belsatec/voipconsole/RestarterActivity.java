/*
 * Base activity that records each instance in a static map under a number drawn from
 * ObjectBase.nextUnique, gives it a spinner controller and a MultipleRequests, and receives its
 * request results. A secondary activity recreated from saved state sets the restart flags and
 * backs out; any activity then destroyed while restart is set relaunches the app's launch intent.
 * Delete replies are turned into error dialogs or into calls to hooks that are empty here and
 * meant for subclasses, such as memberSuccessfullyDeleted and saveFailed.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RestarterActivity extends Activity implements ResponseReceiver {

    /**
     * Static, so it is seen by every activity; this class sets it but does not clear it.
     */
    public static boolean restart = false;
    public static HashMap <Integer, Activity> activityMap = new HashMap <Integer, Activity> ();

    public WaitSpinnerController busy = null;
    protected AlertDialog dialog = null;
    protected String errorName = "";
    protected int deleteIndex = 0;
    /**
     * Compared by reference in taskSucceeded to tell a delete reply from other replies.
     */
    protected RequestTask deleteTask = null;
    protected MultipleRequests requests = null;
    public int uniqueID = 0;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // a recreated secondary activity flags a full app restart and backs out
        if ((getClass() != MainActivity.class) && (savedInstanceState != null)) {
            // super.onCreate is still called before returning, since Android requires it;
            // onBackPressed then closes the activity.
            restart = true;
            EditorActivity.restart = true;
            super.onCreate (savedInstanceState);
            super.onBackPressed ();
            return;
        }

        // Activity numbers come from the same counter as ObjectBase, so each activity gets a
        // number distinct from the objects counted before it.
        uniqueID = ObjectBase.nextUnique;
        ObjectBase.nextUnique ++;
        activityMap.put (uniqueID, this);

        OS.setAppContext (getApplicationContext());

        busy = new WaitSpinnerController (this);
        requests = new MultipleRequests (this);
        super.onCreate (savedInstanceState);
    }

    @Override
    protected void onDestroy () {
        // Removed from the map before any relaunch, so the map holds only live activities.
        activityMap.remove (uniqueID);
        if (restart) {
            Intent intent = getPackageManager ().getLaunchIntentForPackage ("com.belsatec.voipconsole");
            startActivity (intent);
        }
        super.onDestroy ();
    }

    @Override
    public void taskSucceeded (JSONObject returnedObject, RequestTask task, String returnedType, ObjectBase refObj) {
        String status = "";
        // A null reply means the text could not be parsed as JSON; the reason shown comes from
        // getReturnedString.
        if (returnedObject == null) {
            busy.showSpinner (false);
            if (task == deleteTask) {
                displayErrorMessage (task.getReturnedString (), "Delete", false);
            }
            else {
                displayErrorMessage (task.getReturnedString (), "Retrieve Data", false);
            }
            return;
        }

        try {
            // A missing "status" throws JSONException, which is handled only for the delete task.
            // A status of "members_exceeded" becomes "members exceeded", which displayErrorMessage
            // then rewrites into the ring group limit text.
            status = returnedObject.getString ("status");
            if (task == deleteTask) {
                busy.showSpinner (false);
                if (status.equals("success")) {
                    memberSuccessfullyDeleted ();
                }
                else {
                    displayErrorMessage(status.replace("_", " "), "Delete", false);
                }
                return;
            }
        } catch (JSONException e) {
            if (task == deleteTask) {
                busy.showSpinner (false);
                displayErrorMessage (task.getReturnedString (), "Delete", false);
            }
        }
    }

    @Override
    public void taskFailed (RequestTask task, String returnedText, boolean timeout) {
        busy.showSpinner(false);
        Alerts.oneOkOnly (returnedText, "General Failure", this);
    }

    public void displayErrorMessage (String statusText, String operation, boolean saveOp) {
        // Stops the spinner through a static call before any dialog appears.
        WaitSpinnerController.killSpinner();
        String msg = Msg.format ("Failed to %0 %1", operation, errorName);

        // The comparisons are exact, so they match only after underscores have been turned into
        // spaces.
        if (statusText.equals ("no change billingtype")) {
            statusText = "Cannot change Billing Type. This may be because you have changed it once during this Billing Cycle.";
        }
        else if (statusText.equals ("members exceeded")) {
            statusText = "You have exceeded the maximum number of certain types of Members allowed in a Ring Group";
        }

        statusText = "Reason: " + statusText;
        if (saveOp) {
            dialog = Alerts.question (statusText + "\n\nReturn to editor?", msg, this, true, "Yes", null, "No", null, "", null);
            // The Yes and No buttons close the dialog and report the choice to saveFailed: Yes
            // passes true, meaning return to the editor.
            dialog.getButton (DialogInterface.BUTTON_POSITIVE).setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    dialog.dismiss();
                    saveFailed (true);
                }
            });

            dialog.getButton (DialogInterface.BUTTON_NEGATIVE).setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    dialog.dismiss();
                    saveFailed (false);
                }
            });
        }
        else {
            Alerts.ok (statusText, msg, this);
        }
    }

    /**
     * The hooks below do nothing here; subclasses override the ones they need.
     */
    public void saveFailed (boolean returnToEditor) {

    }

    public void memberSuccessfullyDeleted () {

    }

    public void saveSucceeded (JSONObject returnedObject) {

    }

    public void singleTaskSuccess (JSONObject content, RequestTask task, boolean finalTask) {

    }

}
