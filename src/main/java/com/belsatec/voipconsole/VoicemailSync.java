package com.belsatec.voipconsole;

/**
 * The sync flag of one mailbox. Stored form is "mailbox~1" (synced) or "mailbox~0".
 */
class VoicemailSync {
    // Mailbox number, as in Voicemail.fullID:
    public String fullID = "";

    // Whether this mailbox is synced:
    public boolean sync = false;

    public VoicemailSync() {
    }

    // Initialize from the stored string; bad input keeps the defaults:
    public VoicemailSync(String stored) {
        try {
            int sep = stored.lastIndexOf("~");
            if (sep >= 0) {
                fullID = stored.substring(0, sep);
                sync = stored.substring(sep + 1).equals("1");
            }
        }
        catch (Exception e) {
        }
    }

    // The separator must match the one the string constructor looks for.
    @Override
    public String toString() {
        return fullID + "~" + (sync ? "1" : "0");
    }
}
