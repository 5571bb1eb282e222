/*
 * Builds a sorted list of "name (number)~label" strings from the device's phone contacts, plus
 * phonebook entries whose numbers are not already present. The constructor clears the destination
 * list, doInBackground fills it off the main thread, and onPostExecute clears MainActivity's
 * updatingContacts flag. request is the entry point and runs each task on a newly made executor.
 */
package com.belsatec.voipconsole;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContactsTask extends AsyncTask<Void, Void, Void>
{
    private ArrayList<String> array;
    private Context context;

    public ContactsTask(ArrayList<String> array, Context context)
    {
        this.array = array;
        this.context = context;
        // The list is cleared at once on the calling thread, before the task runs.
        array.clear();
    }

    @Override
    protected Void doInBackground(Void... unused)
    {
        HashMap<String, Boolean> actualContacts = new HashMap<>();

        try
        {
            ContentResolver cr = context.getContentResolver();

            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
            }, null, null, null);

            if (pCur != null && pCur.getCount() > 0)
            {
                while (pCur.moveToNext())
                {
                    // Errors in one row are swallowed, so the remaining rows still load.
                    try
                    {
                        int hasNumber = pCur.getInt(4);
                        // Rows without a phone number are skipped.
                        if (hasNumber > 0)
                        {
                            String number = pCur.getString(1);
                            String name = pCur.getString(0);
                            int type = pCur.getInt(3);
                            String label = "";
                            // The custom type keeps its text in the label column. Other types get
                            // the standard label from the platform.
                            if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                            {
                                label = pCur.getString(2);
                            }
                            else
                            {
                                label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(OS.appContext.getResources(), type, "").toString();
                            }

                            PhoneNumber newPhoneNumber = new PhoneNumber(number);
                            array.add(Msg.format("%0 (%1)~%2", name, newPhoneNumber.getNumber(), label));
                            // Raw numbers are recorded so that a phonebook entry with the same raw
                            // number is not added a second time.
                            actualContacts.put(newPhoneNumber.getRaw(), true);
                        }
                    }
                    catch (Exception error)
                    {
                    }
                }
            }
            if (pCur != null) pCur.close();
            // Phonebook entries use their note as the label.
            for (int i = 0; i < SystemTypes.getInstance().phonebook.size(); i++)
            {
                Phonebook entry = SystemTypes.getInstance().phonebook.getPhonebook(i);
                if (actualContacts.containsKey(entry.number.getRaw()) == false)
                {
                    array.add(Msg.format("%0 (%1)~%2", entry.name, entry.number.getNumber(), entry.note));
                }
            }
            // Sorting compares whole strings, so entries order by name first.
            Collections.sort(array);
        }
        catch (NumberFormatException rrr)
        {
        }

        return null;
    }

    protected void onPostExecute(Void unused)
    {
        // There is nothing to clear when the main activity is gone; otherwise the flag is reset
        // while holding its lock.
        if(MainActivity.getInstance() == null) return;
        synchronized (MainActivity.getInstance()) {
            MainActivity.getInstance().updatingContacts = false;
        }
        super.onPostExecute(unused);
    }

    public static void request(ArrayList<String> dest, Context context) {
        // Core size equals the processor count, with a maximum of 15 and a one-second keep-alive.
        // Because core timeout is allowed, idle threads end after a second. With an unbounded
        // queue, tasks wait instead of adding threads past the core size.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(), 15, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()
        );
        executor.allowCoreThreadTimeOut(true);
        new ContactsTask(dest, context).executeOnExecutor(
                executor
        );
    }
}
