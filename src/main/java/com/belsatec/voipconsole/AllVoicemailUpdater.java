/*
 * Fetches the messages of every voicemail box that should be synced, in parallel, and merges them
 * into one shared message collection, then notifies a single listener when all requests have
 * finished. setListener starts a fetch only when no listener is waiting. getMessages issues one
 * requestFull per box and counts them, and every success or failure callback calls incrementCount.
 * Once the count reaches the total, each per-box collection is processed against the link
 * collection, the links are saved, and the listener is notified and cleared. The replace flag
 * chooses which global link and sync collections are used.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.Date;

class AllVoicemailUpdater {

    private final VoicemailMessageCollection voicemailMessages;
    private final VoicemailLinkCollection vmLinks;
    private final VoicemailSyncCollection vmSyncs;
    /**
     * Per-box collections kept so they can all be processed once every request has finished.
     */
    private ArrayList<VoicemailMessageCollection> vmUpdateArray = null;
    private int updateCount = 0;
    private int total = 0;
    private CollectionListener listener = null;
    /**
     * Start time of the last fetch; recentUpdate compares against it.
     */
    private Date lastUpdate = null;

    AllVoicemailUpdater(VoicemailMessageCollection allVMMessages, boolean replace) {
        this.voicemailMessages = allVMMessages;
        if (replace) {
            vmLinks = SystemTypes.getInstance().vmLinks;
            vmSyncs = SystemTypes.getInstance().vmSyncs;
        } else {
            vmLinks = SystemTypes.getInstance().vmLinksComb;
            vmSyncs = SystemTypes.getInstance().vmSyncsComb;
        }
    }

    /**
     * A second caller during a fetch replaces the waiting listener, which is then the one
     * notified. After completion the listener is null again, so the next call starts a new fetch.
     */
    public void setListener(CollectionListener listener) {
        if (this.listener != null) { //  already have one; don't restart.
            this.listener = listener;
        } else {
            this.listener = listener;
            getMessages();
        }
    }

    private void getMessages() {
        vmUpdateArray = new ArrayList<>();
        voicemailMessages.clear();
        int counter = 0;
        int numSyncs = vmSyncs.members.size();
        int tMax = SystemTypes.getInstance().voicemails.size();
        // total starts at the full box count so that callbacks finishing during the loop cannot
        // trigger completion early.
        total = SystemTypes.getInstance().voicemails.size();
        updateCount = 0;

        for (int i = 0; i < tMax; i++) {
            Voicemail voicemail = SystemTypes.getInstance().voicemails.getVoicemail(i);
            VoicemailSync voicemailSync = vmSyncs.findSync(voicemail.fullID);
            // Boxes whose sync entry is off are skipped.
            if (voicemailSync == null || voicemailSync.sync) { // A voicemail without a sync entry is synced too.
                VoicemailMessageCollection vmGrp = new VoicemailMessageCollection(voicemail.fullID, false);
                vmUpdateArray.add(vmGrp);
                counter++;
                vmGrp.requestFull(new CollectionListener() {
                    @Override
                    public void requestSucceeded(CollectionBase collection) {
                        if (voicemailMessages != null) {
                            VoicemailMessageCollection messages = ((VoicemailMessageCollection) collection);
                            for (int i = 0; i < collection.size(); i++) {
                                voicemailMessages.addMember(messages.getVoicemailMessage(i));
                            }
                        }
                        incrementCount();
                    }

                    @Override
                    public void requestFailed(CollectionBase collection, String message, String requestString) {
                        incrementCount();
                    }
                });
            }
            // With more than 35 boxes and no sync entries, the loop stops at i == 34. For example,
            // 50 boxes check only indexes 0 to 34.
            if (i > 0) { // Only do the first 35.
                if (tMax > 35 && numSyncs == 0 && i == 34) {
                    break;  // only if no specific IDs needing to be synced.
                }
            }
        }
        // total becomes the real request count; if all requests already finished, or none were
        // issued, this call completes at once. For example, counter 0 makes updateCount 1 >= 0, so
        // the listener is notified.
        total = counter;
        if (updateCount >= counter) {
            incrementCount();
        }
        lastUpdate = new Date();
    }

    /**
     * False if no fetch has run or clearRecent was called; true when the merged collection is
     * empty; otherwise true if the fetch started less than secondsDif seconds ago. 1000L keeps the
     * multiplication in long.
     */
    public boolean recentUpdate(int secondsDif) {
        if (lastUpdate == null) {
            return false;
        }
        if (voicemailMessages.size() == 0) {
            return true;
        }
        long dateDif = (new Date().getTime()) - lastUpdate.getTime();
        return dateDif < (secondsDif * 1000L);
    }

    private void incrementCount() {
        updateCount++;
        // Completion runs when the count first reaches total.
        if (updateCount >= total) {
            for (int i = 0; i < vmUpdateArray.size(); i++) {
                vmUpdateArray.get(i).process(false, vmLinks);
            }
            vmLinks.save();
            if (listener != null) {
                listener.requestSucceeded(null);
            }
            // Clearing the listener lets the next setListener start a fresh fetch.
            listener = null;
        }
    }

    public void clearRecent() {
        // Makes the next recentUpdate return false.
        lastUpdate = null;
    }
}
