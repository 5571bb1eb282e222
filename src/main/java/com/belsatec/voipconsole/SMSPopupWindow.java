/*
 * Shows incoming SMS messages in a floating window added directly through the WindowManager, where
 * the user can page through them, reply, or dismiss them. The constructor stores itself as the
 * static instance, builds and wires the window through createWindow, then starts the ringtone
 * through SMSService. Parallel lists hold each message's id, body, sender, date, DID, draft reply
 * and read flag, and msgIndex selects the one shown. fillControls both displays an entry and marks
 * it read. An orientation change removes the view and rebuilds it through createWindow, passing
 * the current index in the start intent. Closing can store unsent drafts as pending SMS and clears
 * the instance.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class SMSPopupWindow implements ResponseReceiver
{
    /**
     * Set by the constructor and cleared by close or when adding the window fails; getInstance
     * returns it.
     */
    private static SMSPopupWindow instance = null;

    private TextView textPopupMsg, textPopupContact, textPopupDate, textPopupCount, buttonPopupBack, buttonPopupForward, textDownArrow, background;
    private QuickContactBadge badgePopupContact;
    private EditText editPopupReply;
    private Button buttonSend, buttonCancel;
    private ImageButton buttonPopupLinks;

    private SharedPreferences prefs;
    private PendingSMSCollection pendings;

    /**
     * paging and wordBreak are passed to SMSPageBreaker; baseColor is the Send button's normal
     * text colour, restored once a reply is 160 characters or less.
     */
    private int msgIndex, paging, baseColor;
    /**
     * ids, msgs, froms, dates, dids, replies and readFlags are parallel lists indexed by msgIndex.
     * dids may stay null when the intent has no DIDs, and each use checks for that.
     */
    private final ArrayList<Integer> ids;
    private ArrayList<String> msgs, froms, dates, dids;
    private final ArrayList<String> replies;
    private final ArrayList<Boolean> readFlags;
    /**
     * Sender of the shown message; fillControls sets it and sendSMS uses it as the reply
     * recipient.
     */
    private PhoneNumber number;
    private boolean wordBreak, testOnly, cancelPressed;

    private ViewEx view;

    private WindowManager windowManager;
    /**
     * msgLines is the message view's line limit; reductions is the popup reduction preference, and
     * only the value 1 collapses the header when the keyboard shows.
     */
    private int maxChars, msgLines, windowType, reductions;
    private MultipleRequests requests;
    private Intent startIntent;

    /**
     * The intent's extras supply the message lists, test mode, window type and, on a rebuild, the
     * index to restore.
     */
    public SMSPopupWindow(Intent ii)
    {
        textPopupMsg = null; textPopupContact = null; textPopupDate = null; textPopupCount = null;
        badgePopupContact = null; editPopupReply = null;

        buttonSend = null; buttonCancel = null; buttonPopupBack = null; buttonPopupForward = null; textDownArrow = null;
        buttonPopupLinks = null;

        prefs = null;
        pendings = null; background = null;

        msgIndex = 0; number = null; paging = 160;
        wordBreak = true; baseColor = 0;

        ids = new ArrayList<>();
        msgs = null; froms = null; dates = null; dids = null;
        replies = new ArrayList<>();
        readFlags = new ArrayList<>();
        testOnly = false; cancelPressed = false;

        view = null;

        windowManager = null;

        maxChars = 160; msgLines = 8; reductions = 0;
        requests = null; windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        instance = this;
        startIntent = ii;
        windowManager = ((WindowManager)OS.appContext.getSystemService(Context.WINDOW_SERVICE));

        pendings = new PendingSMSCollection(OS.appContext);
        requests = new MultipleRequests();

        createWindow();
        playRingtone();
    }

    private void createWindow()
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

        ContextThemeWrapper ctw = new ContextThemeWrapper(OS.appContext, android.R.style.Theme_Black);
        // Arrangement preference "0" selects the first layout and any other value selects the
        // second.
        if (prefs.getString("listSMSPopupArrangement", "0").equals("0"))
            view = (ViewEx)View.inflate(ctw, R.layout.activity_smspopup, null);
        else
            view = (ViewEx)View.inflate(ctw, R.layout.activity_smspopup2, null);
        view.setTag("Taylor");
        view.clear();
        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        // Preferences are stored as strings and parsed here, so a non-numeric value throws out of
        // the constructor.
        paging = Integer.parseInt(prefs.getString("listSMSPaging", "3"));
        wordBreak = prefs.getString("listSMSOutput", "1").equals("1");
        reductions = Integer.parseInt(prefs.getString("listSMSPopupReduction", "0"));

        if (reductions == 1)
            view.reducedSize = 4;
        else
            view.reducedSize = 4;
        // Keeps reducedSize within the line limit: 8 on the first build, and the previous layout's
        // max lines on a rebuild.
        if (view.reducedSize > msgLines)
            view.reducedSize = msgLines;
        view.textBox = textPopupMsg = (TextView)view.findViewById(R.id.textPopupMsg);
        textPopupContact = (TextView)view.findViewById(R.id.textPopupContact);
        textPopupDate = (TextView)view.findViewById(R.id.textPopupDate);
        badgePopupContact = (QuickContactBadge)view.findViewById(R.id.badgePopupContact);
        editPopupReply = (EditText)view.findViewById(R.id.editPopupReply);
        textPopupCount = (TextView)view.findViewById(R.id.textPopupCount);

        buttonSend = (Button)view.findViewById(R.id.buttonSend);
        buttonCancel = (Button)view.findViewById(R.id.buttonCancel);

        buttonPopupBack = (TextView)view.findViewById(R.id.buttonPopupBack);
        buttonPopupForward = (TextView)view.findViewById(R.id.buttonPopupForward);
        buttonPopupLinks = (ImageButton)view.findViewById(R.id.imagePopupLinks);

        textDownArrow = (TextView)view.findViewById(R.id.textPopupDownArrow);

        background = (TextView)view.findViewById(R.id.textPopupBackground);
        // Read before any change of text colour, so the default can be restored later.
        baseColor = buttonSend.getTextColors().getDefaultColor();
        // The text watcher enables Send once the reply is not empty.
        buttonSend.setEnabled(false);

        maxChars = Integer.parseInt(prefs.getString("listSMSCharacters", "160"));
        buttonSend.setText(Msg.format("Send (%0)", maxChars));

        // The LengthFilter caps the reply at maxChars, so the remaining count maxChars-len never
        // goes below zero.
        editPopupReply.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
        msgLines = textPopupMsg.getMaxLines();
        view.maxLines = msgLines;

        // Each stored colour name is turned into a colour value through the shared colour
        // collection.
        FilterColorCollection fcc = SystemTypes.getInstance().colors;
        int color = fcc.reverse(prefs.getString("listSMSPopupBackground", "Dark Grey"));
        background.setBackgroundColor(color);

        color = fcc.reverse(prefs.getString("listSMSPopupTextColor", "Black"));
        textPopupMsg.setTextColor(color);
        textPopupMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        textPopupCount.setTextColor(color);

        color = fcc.reverse(prefs.getString("listSMSPopupContactColor", "Dark Blue"));
        textPopupContact.setTextColor(color);

        color = fcc.reverse(prefs.getString("listSMSPopupDateColor", "Dark Red"));
        textPopupDate.setTextColor(color);

        color = fcc.reverse(prefs.getString("listSMSPopupArrowColor", "Black"));
        buttonPopupBack.setTextColor(color);
        buttonPopupForward.setTextColor(color);
        textDownArrow.setTextColor(color);

        float size = Float.parseFloat(prefs.getString("listSMSPopupTextSize", "22"));
        textPopupMsg.setTextSize(size);
        size = Float.parseFloat(prefs.getString("listSMSPopupContactSize", "22"));
        textPopupContact.setTextSize(size);
        size = Float.parseFloat(prefs.getString("listSMSPopupDateSize", "16"));
        textPopupDate.setTextSize(size);

        // -1 means a first build with no draft to restore; 999 marks a rebuild after rotation,
        // where fillControls restores the saved draft.
        int msgIx = -1;
        // ids is final and survives a rebuild, so IDs are parsed only on the first build; parsing
        // them again would add duplicates.
        if (startIntent.hasExtra("IDs") && !startIntent.hasExtra("MsgIndex"))
        {
            ArrayList<String> allIDs = startIntent.getStringArrayListExtra("IDs");
            for(int ii = 0; ii < allIDs.size(); ii++)
                ids.add(Integer.parseInt(allIDs.get(ii)));
        }
        if (startIntent.hasExtra("Bodies"))
            msgs = startIntent.getStringArrayListExtra("Bodies");
        if (startIntent.hasExtra("Froms"))
            froms = startIntent.getStringArrayListExtra("Froms");
        if (startIntent.hasExtra("Dates"))
            dates = startIntent.getStringArrayListExtra("Dates");
        if (startIntent.hasExtra("DIDs"))
            dids = startIntent.getStringArrayListExtra("DIDs");
        if (startIntent.hasExtra("Test"))
            testOnly = true;
        if (startIntent.hasExtra("WindowType"))
            windowType = startIntent.getIntExtra("WindowType", WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        // On a rebuild, replies and readFlags keep their drafts and read state; only a first build
        // sizes them to the message list.
        if (startIntent.hasExtra("MsgIndex"))
            msgIx = 999;
        else
            for(int ii = 0; ii < msgs.size(); ii++)
            {
                replies.add("");
                readFlags.add(false);
            }
        fillControls(msgIx);

        view.editBox = editPopupReply;
        view.init();

        editPopupReply.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count){}
            @Override
            public void afterTextChanged (Editable e)
            {
                try
                {
                    int len = e.toString().length();
                    // Past 160 characters the button also shows the page count from SMSPageBreaker
                    // and turns red. For example, with maxChars 160 and 40 typed characters it
                    // reads "Send (120)".
                    if (len > 160)
                    {
                        SMSPageBreaker pages = new SMSPageBreaker(e.toString(), paging, wordBreak);
                        buttonSend.setText(Msg.format("Send (%0/%1)", maxChars-len, pages.size()));
                        buttonSend.setTextColor(Values.textColorRed);
                    }
                    else
                    {
                        buttonSend.setText(Msg.format("Send (%0)", maxChars-len));
                        buttonSend.setTextColor(baseColor);
                    }
                    buttonSend.setEnabled(len > 0);
                }
                catch(Exception ex) { }
            }
        });
        editPopupReply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the reply field silences the ringtone.
                stopRingtone();
            }
        });
        textPopupCount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A GONE badge means the header is collapsed; tapping the counter hides the
                // keyboard and restores the header.
                if (badgePopupContact.getVisibility() == View.GONE)
                {
                    OS.hideKeyboard(editPopupReply);
                    keyChanged(false);
                }
            }
        });
        buttonSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Test mode sends nothing and only shows who would have received the reply, by
                // name or else by number.
                if (testOnly)
                {
                    PhoneNumber pn = new PhoneNumber(froms.get(msgIndex), true, false);
                    String name = pn.getName();
                    if (name.length() == 0)
                        name = pn.getNumber();
                    Toast m = Toast.makeText(SMSPopupWindow.this.view.getContext(), Msg.format("If this was a real message, your reply\nwould have been sent to %0", name), Toast.LENGTH_LONG);
                    m.setGravity(Gravity.CENTER, 0, 0);
                    m.show();
                }
                else
                {
                    sendSMS();
                    // With a single message it closes directly, which marks it cancelled but does
                    // not store drafts; with more messages the window stays open.
                    if (msgs.size() == 1)
                    {
                        cancelPressed = true;
                        close();
                    }
                    else
                    {
                        Toast m = Toast.makeText(SMSPopupWindow.this.view.getContext(), "SMS has been sent. Please note that there are other SMS shown in this window.", Toast.LENGTH_LONG);
                        m.setGravity(Gravity.CENTER, 0, 0);
                        m.show();
                    }
                }

                // Clears the draft whether or not anything was sent.
                editPopupReply.setText("");
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Asks for confirmation before closing while any message has not been shown
                    // yet.
                    if (anyUnread())
                    {
                        final AlertDialog dialog = Alerts.question("There are still unread messages. Did you intend to exit?", "Unread Messages", SMSPopupWindow.this.view.getContext(), true, "Yes", null, "No", null, "", null, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                                cancelPressed = true;
                                closeWindow();
                            }
                        });
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Reached when every message has been read, or when building the dialog threw.
                cancelPressed = true;
                closeWindow();
            }
        });
        buttonPopupBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The old index is passed before the decrement, so fillControls saves the draft
                // into the slot being left. For example, at index 2 it calls fillControls(2) with
                // msgIndex already 1: replies[2] gets the current text and replies[1] is loaded.
                if (msgIndex > 0)
                    fillControls(msgIndex--);
            }
        });
        buttonPopupForward.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same pattern as Back: the old index is passed and msgIndex is advanced before
                // fillControls runs.
                if (msgIndex < msgs.size()-1)
                    fillControls(msgIndex++);
            }
        });
        buttonPopupLinks.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles link detection on the message text between all link types and none.
                if (textPopupMsg.getAutoLinkMask() == 0)
                    textPopupMsg.setAutoLinkMask(Linkify.ALL);
                else
                    textPopupMsg.setAutoLinkMask(0);
                // Change the text briefly so the new link mask is applied when it is set back
                String str = textPopupMsg.getText().toString();
                // Math.min keeps substring valid for an empty text, which becomes "~".
                textPopupMsg.setText("~" + str.substring(Math.min(1, str.length())));
                textPopupMsg.setText(str);
            }
        });
        // If anything here throws, instance is cleared and getInstance then returns null.
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // 5% margin on each side: a display 1080 pixels wide gives a margin of 54 and a width
            // of 972.
            int margin = (int)((double)metrics.widthPixels * 0.05d);
            int w = metrics.widthPixels - (2*margin);
            int ovl;
            // A type of 0 gives a phone window that turns the screen on only when the keyguard is
            // not restricting input. Any other type dismisses the keyguard, turns the screen on
            // and shows over the lock screen.
            if (windowType == 0)
            {
                windowType = WindowManager.LayoutParams.TYPE_PHONE;
                ovl = 0;
                if (OS.appContext != null)
                {
                    KeyguardManager keyguardManager = (KeyguardManager)OS.appContext.getSystemService(Context.KEYGUARD_SERVICE);
                    if (!keyguardManager.inKeyguardRestrictedInputMode())
                        ovl = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                }
            }
            else
                ovl = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(w, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0, windowType,
                    ovl, PixelFormat.RGBA_8888);
            windowManager.addView(view, params);
            windowManager.updateViewLayout(view, params);
        }
        catch(Exception e){ instance = null; }

        view.setOnOrientationChanged(new OrientationChanged()
        {
            @Override
            public void orientationChanged(int orientation)
            {
                OS.hideKeyboard(editPopupReply);
                // Saves the draft before the view is removed, since the rebuild replaces every
                // control.
                replies.set(msgIndex, editPopupReply.getText().toString());

                windowManager.removeView(view);

                // The MsgIndex extra makes the rebuild skip re-adding IDs and take the
                // draft-restore path.
                startIntent.putExtra("MsgIndex", msgIndex);
                // Detaches the listener from the old view so it does not fire again during the
                // rebuild.
                view.setOnOrientationChanged(null);
                createWindow();
                editPopupReply.setText(replies.get(msgIndex));
            }

            @Override
            public void keyboardChanged(boolean keyboardIsShown)
            {
                if (reductions == 1)
                    keyChanged(keyboardIsShown);
            }
        });
    }

    /**
     * While the keyboard is shown, the contact, date and arrows are GONE to free room. When it
     * hides they return, and each arrow is visible only if moving that way is possible.
     */
    private void keyChanged(boolean keyboardIsShown)
    {
        if (!keyboardIsShown)
        {
            badgePopupContact.setVisibility(View.VISIBLE);
            textPopupContact.setVisibility(View.VISIBLE);
            if (msgIndex > 0)
                buttonPopupBack.setVisibility(View.VISIBLE);
            else
                buttonPopupBack.setVisibility(View.INVISIBLE);
            if (msgIndex < msgs.size()-1)
                buttonPopupForward.setVisibility(View.VISIBLE);
            else
                buttonPopupForward.setVisibility(View.INVISIBLE);
            textPopupDate.setVisibility(View.VISIBLE);
        }
        else
        {
            badgePopupContact.setVisibility(View.GONE);
            textPopupContact.setVisibility(View.GONE);
            buttonPopupForward.setVisibility(View.GONE);
            buttonPopupBack.setVisibility(View.GONE);
            textPopupDate.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when no SMSService instance exists; stopRingtone does the same.
     */
    private void playRingtone()
    {
        SMSService smss = SMSService.getInstance();
        if (smss != null)
            smss.playRingtone();
    }
    private void stopRingtone()
    {
        SMSService smss = SMSService.getInstance();
        if (smss != null)
            smss.stopRingtone();
    }
    /**
     * Test mode has no real drafts, so only real sessions store them as pending.
     */
    private void closeWindow()
    {
        if (!testOnly)
            readPendingMessages();
        close();
    }
    /**
     * Rebuilds the pending collection from the drafts. The shown message's draft is read from the
     * edit box, because replies is updated only on navigation or rotation. Blank or
     * whitespace-only drafts are skipped, and each entry uses its own DID or else the default DID
     * preference.
     */
    private void readPendingMessages()
    {
        pendings.clear();
        for(int ii = 0; ii < replies.size(); ii++)
        {
            String str = replies.get(ii);
            if (ii == msgIndex)
                str = editPopupReply.getText().toString();
            if (str.trim().length() > 0)
            {
                PendingSMS sms = new PendingSMS();
                sms.message = str;
                sms.date = new Date();
                sms.did = new PhoneNumber(dids != null ? dids.get(ii) : prefs.getString("defaultDID", ""));
                sms.contact = new PhoneNumber(froms.get(ii));
                pendings.add(sms);
            }
        }
    }
    private void close()
    {
        stopRingtone();
        // The notification is cancelled only when every message has been shown and the close came
        // from Cancel or Send.
        if (!anyUnread() && cancelPressed)
        {
            NotificationManager manager = (NotificationManager)OS.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(SMSService.NOTIFICATION_ID);
        }
        try
        {
            // Errors are ignored, for example when the window was never added.
            windowManager.removeView(view);
        }
        catch(Exception e){}

        instance = null;
        view = null;
    }
    /**
     * Returns true while any read flag is false; an empty list returns false.
     */
    private boolean anyUnread()
    {
        for(int ii = 0; ii < readFlags.size(); ii++)
            if (!readFlags.get(ii))
                return true;
        return false;
    }

    /**
     * Appends messages whose id is not already listed; the five lists must be index-aligned. For
     * example, with ids [5,7] and incoming [7,9], only 9 is added. A test window is first emptied,
     * so the real messages replace the test one.
     */
    public void addMsgs(ArrayList<String> idsLst, ArrayList<String> msgsLst, ArrayList<String> frmsLst, ArrayList<String> datesLst, ArrayList<String> didsLst)
    {
        if (testOnly)
        {
            ids.clear();
            msgs.clear();
            froms.clear();
            dates.clear();
            if (dids != null)
                dids.clear();
            replies.clear();
            readFlags.clear();
            msgIndex = 0;
        }

        for (int ii = 0; ii < idsLst.size(); ii++)
        {
            int idd = Integer.parseInt(idsLst.get(ii));

            boolean found = false;
            for (int j = 0; j < ids.size() && !found; j++)
                found = idd == ids.get(j);
            if (!found)
            {
                ids.add(idd);
                msgs.add(msgsLst.get(ii));
                froms.add(frmsLst.get(ii));
                dates.add(datesLst.get(ii));
                if (dids != null)
                    dids.add(didsLst.get(ii));
                replies.add("");
                readFlags.add(false);
            }
        }

        if (testOnly)
        {
            // -1 shows entry 0 without saving a draft; test mode then ends.
            fillControls(-1);
            testOnly = false;
        }
        else
            setButtons();
        playRingtone();
    }
    private void sendSMS()
    {
        // Nothing is sent when no SMSService instance exists.
        SMSService smss = SMSService.getInstance();
        if (smss != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
            OS.hideKeyboard(editPopupReply);
            String did = prefs.getString("defaultDID", "");
            // A missing DID entry for this index keeps the default DID.
            if (dids != null)
                try { did = dids.get(msgIndex); } catch(Exception e){}
            SMS.sendSMS(requests, editPopupReply.getText().toString(), did, number, false);
            smss.activateBoost();
        }
    }

    private void setButtons()
    {
        if (msgIndex == 0)
            buttonPopupBack.setVisibility(View.INVISIBLE);
        else
            buttonPopupBack.setVisibility(View.VISIBLE);
        if (msgIndex >= msgs.size()-1)
            buttonPopupForward.setVisibility(View.INVISIBLE);
        else
            buttonPopupForward.setVisibility(View.VISIBLE);
        // For example, index 0 of 3 messages shows "Msg\n1/3".
        textPopupCount.setText(Msg.format("Msg\n%0/%1", msgIndex+1, msgs.size()));
    }
    /**
     * newIndex from 0 to 998 is the entry being left: its draft is saved and the new entry's draft
     * loaded. 999 only restores the draft after a rebuild, and -1 leaves the edit box unchanged.
     */
    private void fillControls(int newIndex)
    {
        setButtons();

        textPopupMsg.setText(msgs.get(msgIndex));
        // The line count is known only after layout, so the down-arrow check is posted to run
        // afterwards.
        textPopupMsg.post(new Runnable()
        {
            public void run()
            {
                if (textPopupMsg.getLineCount() > msgLines)
                    textDownArrow.setVisibility(View.VISIBLE);
                else
                    textDownArrow.setVisibility(View.INVISIBLE);
            }
        });
        textPopupMsg.scrollTo(0, 0);

        // Dates are stored as epoch milliseconds in string form.
        Date dd = new Date(Long.parseLong(dates.get(msgIndex)));
        textPopupDate.setText(Converters.convertDateToString("'--- 'H:mm' ---\n'EEEE'  'dd-MMM-yyyy", dd));

        number = new PhoneNumber(froms.get(msgIndex), true, false);
        if (number.getName().length() == 0)
            textPopupContact.setText(number.getNumber());
        else
            textPopupContact.setText(number.getName() + "\n" + number.getNumber());

        OS.loadContactPhoto(badgePopupContact, number.getPhotoUri(), Long.toString(number.getResolver()), number.getlookupUri());

        if (newIndex >= 0 && newIndex < 999)
        {
            replies.set(newIndex, editPopupReply.getText().toString());
            editPopupReply.setText(replies.get(msgIndex));
        }
        else if (newIndex == 999)
            editPopupReply.setText(replies.get(msgIndex));

        // The shown id is passed to the global unread store, when it exists, and to the service's
        // own, under the service account.
        SMSService smss = SMSService.getInstance();
        if (smss != null)
        {
            if (SystemTypes.getInstance().unreadSMS != null)
            {
                SystemTypes.getInstance().unreadSMS.setID(ids.get(msgIndex), smss.account);
                SystemTypes.getInstance().unreadSMS.save(smss.account);
                SystemTypes.getInstance().sms.saveCache();
            }

            smss.unreadSMS.setID(ids.get(msgIndex), smss.account);
            smss.unreadSMS.save(smss.account);
        }
        // Set even without a service, so anyUnread reflects what the user has seen.
        readFlags.set(msgIndex, true);
    }

    public static SMSPopupWindow getInstance() { return(instance); }

    @Override
    public void taskSucceeded(JSONObject returnedObject, RequestTask task, String returnedType, ObjectBase refObj)
    {
    }
    @Override
    public void taskFailed(RequestTask task, String returnedText, boolean timeout) { }
}
