/*
 * Serves a fixed set of phone rows to any query, once registered under the contacts authority as
 * FilterJobTest does. Every query returns the same three rows in the same order, ignoring the URI,
 * projection, selection and sort order. Inserts, updates and deletes change nothing and report
 * that no rows were touched.
 */
package com.belsatec.voipconsole;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/** The device's contacts for the tests: phone rows of two contacts, the second with two numbers. */
public class DeviceContacts extends ContentProvider {
    /**
     * Each row follows the cursor's column order: contact id, display name, number, type, label.
     * Only the custom-type row carries a label, and contact 2 appears twice, once for each of its
     * numbers.
     */
    static final Object[][] ROWS = {
        {1L, "Zoe Field", "(416) 555-0150", Phone.TYPE_MOBILE, null},
        {2L, "Bob Carter", "613-555-0199", Phone.TYPE_WORK, null},
        {2L, "Bob Carter", "613 555 0198", Phone.TYPE_CUSTOM, "Cabin"},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL});
        for (Object[] row : ROWS) cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
