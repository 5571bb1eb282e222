/*
 * Models a named sequence of steps (DTMF codes, recording references, SMS messages) that is read
 * from JSON, edited, and saved through a request task. Two lists are kept. originalSteps holds the
 * last loaded or saved state, and steps holds the working copy. resetValues copies the first into
 * the second, and building the save payload copies the second back. The routing methods check and
 * rewrite recording references when a recording routing changes.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sequence extends ObjectBase {
    /**
     * The working copy edited by the UI. Each entry is a separate SequenceStep object, so edits do
     * not change originalSteps.
     */
    ArrayList<SequenceStep> steps = new ArrayList<>();
    ArrayList<SequenceStep> originalSteps = new ArrayList<>();

    Sequence() {
        super();
        init();
    }

    private void init() {
        elementName = "Sequence";
        shortForm = "seq";
        writeString = "setSequences";
    }

    Sequence(JSONObject obj) {
        super();
        init();

        steps.clear();

        try {
            id = getInt(obj, "id", 0);
            name = obj.getString("name");
            // The steps arrive as a JSON string that is parsed a second time. A JSON error ends
            // parsing silently and keeps the steps read so far.
            String jsonArray = obj.getString("steps");
            JSONArray jsonArrayObject = new JSONArray(jsonArray);
            for (int i = 0; i < jsonArrayObject.length(); i++) {
                JSONObject jsonObject = jsonArrayObject.getJSONObject(i);
                originalSteps.add(new SequenceStep(jsonObject));
            }
        } catch (JSONException ex) {
        }

        // Parsing fills only originalSteps, so this copy is what fills the working list.
        resetValues();
    }

    void resetValues() {
        steps.clear();

        for (int i = 0; i < originalSteps.size(); i++) {
            steps.add(new SequenceStep(originalSteps.get(i)));
        }
    }

    /**
     * Without a supplied task, a new setSequences save task is created. The id is sent only when
     * it is positive, so a new sequence with id 0 omits it. With execute false, the parameters are
     * only queued for a later executeSaveTasks.
     */
    @Override
    public void saveToServer(ViewActivity activity, boolean newPiece, RequestTask theTask, boolean execute) {
        RequestTask newTask = null;

        if (theTask == null) {
            newTask = activity.requests.getSaveTask("setSequences", newPiece, null);
        } else {
            newTask = theTask;
        }

        if (id > 0) {
            newTask.addParam("sequence", id);
        }

        newTask.addParam("name", name);
        newTask.addParam("steps", buildChoices());

        if (execute) {
            activity.requests.executeSaveTasks();
        }
    }

    // --------------------------------------------------------------------------
    private String buildChoices() {
        JSONArray jsonParams = new JSONArray();

        // Saving makes the working steps the new baseline: originalSteps is rebuilt from copies,
        // so a later resetValues restores these saved values.
        originalSteps.clear();

        for (int i = 0; i < steps.size(); i++) {
            JSONObject jsonObj = new JSONObject();
            SequenceStep step = steps.get(i);

            originalSteps.add(new SequenceStep(steps.get(i)));

            try {
                jsonObj.put("type", step.type);

                // Only the fields of the step's type are written. A DTMF step with codes "12#"
                // becomes {"type":"dtmf","codes":"12#"}, and an unknown type yields an object
                // holding only type.
                switch (step.type) {
                    case "dtmf":
                        jsonObj.put("codes", step.codes);
                        break;
                    case "rec":
                        jsonObj.put("id", step.id);
                        break;
                    case "sms":
                        jsonObj.put("from", step.from);
                        jsonObj.put("to", step.to);
                        jsonObj.put("msg", step.msg);
                        break;
                }

                jsonParams.put(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonParams.toString();
    }

    /**
     * Returns true only when both routings are recordings, some rec step uses the old id, and no
     * rec step uses the new one. With rec steps using ids 5 and 7: old 5 and new 9 gives true,
     * while old 5 and new 7 gives false.
     */
    public boolean anyValidRoutingChanges(String oldRouting, String newRouting) {
        boolean result = false;
        RoutingParts oldParts = new RoutingParts(oldRouting);
        RoutingParts newParts = new RoutingParts(newRouting);

        if (oldParts.typeLower.equals("recording") && newParts.typeLower.equals("recording")) {
            boolean oldFound = false;
            boolean newFound = false;

            for (int i = 0; i < steps.size(); i++) {
                SequenceStep step = steps.get(i);

                if (step.type.equalsIgnoreCase("rec")) {
                    if (step.id == oldParts.intValue) oldFound = true;
                    if (step.id == newParts.intValue) newFound = true;
                }
            }

            if (oldFound && !newFound) result = true;
        }

        return result;
    }

    /**
     * Repoints every rec step that uses the old recording id to the new id; other routing types
     * leave the steps unchanged. Only the working list is touched.
     */
    public void updateRouting(String oldRouting, String newRouting) {
        RoutingParts oldParts = new RoutingParts(oldRouting);
        RoutingParts newParts = new RoutingParts(newRouting);

        if (oldParts.typeLower.equals("recording") && newParts.typeLower.equals("recording")) {
            for (int i = 0; i < steps.size(); i++) {
                SequenceStep step = steps.get(i);

                if (step.type.equalsIgnoreCase("rec")) {
                    if (step.id == oldParts.intValue) {
                        step.id = newParts.intValue;
                    }
                }
            }
        }
    }
}
