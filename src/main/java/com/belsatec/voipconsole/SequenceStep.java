/*
 * Represents one step of a sequence, in one of three kinds chosen by type: dtmf with codes, rec
 * with a recording id, or sms with from, to and msg. Fields the kind does not use stay empty.
 * Constructors build each kind, copy a step, or parse one from JSON, and toString gives the
 * summary shown in the editor.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

class SequenceStep extends ObjectBase
{
    String type;
    String codes;
    String from;
    String to;
    String msg;

    public SequenceStep(boolean newPiece) {
        super(newPiece);

        type = "";
        codes = "";
        from = "";
        to = "";
        msg = "";
    }

    /**
     * Builds a rec step; the id inherited from ObjectBase holds the recording id.
     */
    SequenceStep(int id)
    {
        type = "rec";
        codes = "";
        from = "";
        to = "";
        msg = "";
        this.id = id;
    }

    SequenceStep(String code)
    {
        type = "dtmf";
        codes = code;
        from = "";
        to = "";
        msg = "";
    }

    SequenceStep(String from, String to, String msg)
    {
        type = "sms";
        codes = "";
        this.from = from;
        this.to = to;
        this.msg = msg;
    }

    /**
     * All fields start empty and are then overwritten by copy, which copies the base fields
     * through super.copy before the step fields.
     */
    public SequenceStep(SequenceStep orignal) {
        super();

        type = "";
        codes = "";
        from = "";
        to = "";
        msg = "";

        copy(orignal);
    }

    public void copy(SequenceStep orignal)
    {
        super.copy(orignal);

        type = orignal.type;
        codes = orignal.codes;
        from = orignal.from;
        to = orignal.to;
        msg = orignal.msg;
    }

    SequenceStep(JSONObject obj) {
        type = "";
        codes = "";
        from = "";
        to = "";
        msg = "";

        try {
            type = obj.getString("type");

            // Only the keys for the given type are read. A missing key ends parsing silently and
            // leaves the remaining fields empty, and a rec id falls back to 0 through getInt.
            switch (type) {
                case "dtmf":
                    codes = obj.getString("codes");
                    break;
                case "rec":
                    id = getInt(obj, "id", 0);
                    break;
                case "sms":
                    from = obj.getString("from");
                    to = obj.getString("to");
                    msg = obj.getString("msg");
                    break;
            }
        } catch (JSONException ex) {
        }
    }

    public String toString()
    {
        String result = "<Unassigned>";

        switch (type)
        {
            case "dtmf":
                result = "DTMF Codes: " + codes;
                break;
            case "rec":
                // The recording id is resolved against the shared recordings collection, so this
                // text depends on recordings having been loaded.
                Recording recording = (Recording)SystemTypes.getInstance().recordings.getObjectByID(id);
                if (recording == null)
                {
                    result = "Recording: <Unassigned>";
                }
                else
                {
                    result = "Recording: " + recording.name;
                }
                break;
            case "sms":
                result = "From: " + from + "\n" + "To: " + to + "\n" + "Msg: " + msg;
                break;
        }

        return result;
    }
}
