/*
 * Turns a list of string rows into list items of two kinds: date dividers and voicemail message
 * details. getItemViewType picks the kind from the row length, with fewer than three values
 * meaning a divider. getViewTypeCount tells the list there are two kinds, so a recycled view is
 * only handed back for a row of the same kind. getView inflates a layout once per recycled view,
 * keeps its child views in a holder stored as the view's tag, and then fills the fields from the
 * row's values by position.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Array adapter class for voicemail messages, handles multiple view types depending on row content
 */
public class VoicemailsAdapter extends AdapterBase {
    // view holder class views the date row
    private class ViewHolderDate {
        TextView textCallDate;
        TextView textCallTotal;
    }

    // view holder class view the detail row
    private class ViewHolderDetail {
        /**
         * Shows the star bitmap when the row's sixth value is "n"; otherwise it is emptied.
         */
        ImageView imageCallIcon;
        TextView textCallID;
        TextView textCallDuration;
        TextView textCallTime;
        TextView textFolder;
        TextView textUrgent;
        TextView textMailbox;
    }

    // fields
    private Bitmap starIcon = null;

    // ==================================================================================================================
//== public VoicemailsAdapter(Activity activity, ArrayList<ArrayList<String>> list) =====================================
    public VoicemailsAdapter(Activity activity, ArrayList<ArrayList<String>> list) {
        super(activity, list);
        // Decoded once here and shared by every detail row, instead of being decoded on each
        // getView call.
        starIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_action_star);
    }
    //-- public View getView(int position, View convertView, ViewGroup parent) ----------------------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // initialize
        LayoutInflater inflater = activity.getLayoutInflater();
        // inflate the view from the xml based on what it is going to contain
        if (getItemViewType(position) == 0) {
            ViewHolderDate holder;
            // Only a new view is inflated and styled; a recycled one already carries its holder
            // and divider colors.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_date, null);
                holder = new ViewHolderDate();
                holder.textCallDate = (TextView) convertView.findViewById(R.id.textCallDate);
                holder.textCallTotal = (TextView) convertView.findViewById(R.id.textCallAmount);
                holder.textCallDate.setTextColor(Values.dividerTextColor);
                holder.textCallDate.setBackgroundColor(Values.dividerColor);
                holder.textCallTotal.setBackgroundColor(Values.dividerColor);
                convertView.setTag(holder);
            } else {
                // The cast holds because getItemViewType and getViewTypeCount make the list reuse
                // date rows only for date rows.
                holder = (ViewHolderDate) convertView.getTag();
            }

            ArrayList<String> values = list.get(position);
            holder.textCallDate.setText(values.get(0));
            // The totals field is blanked on every bind, so a divider shows only its date.
            holder.textCallTotal.setText("");
        } else {
            ViewHolderDetail holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_voicemail_message, null);
                holder = new ViewHolderDetail();
                holder.imageCallIcon = (ImageView) convertView.findViewById(R.id.imageCallIcon);
                holder.textCallID = (TextView) convertView.findViewById(R.id.textCallID);
                holder.textCallDuration = (TextView) convertView.findViewById(R.id.textCallDuration);
                holder.textCallTime = (TextView) convertView.findViewById(R.id.textCallTime);
                holder.textFolder = (TextView) convertView.findViewById(R.id.textFolder);
                holder.textUrgent = (TextView) convertView.findViewById(R.id.textUrgent);
                holder.textMailbox = (TextView) convertView.findViewById(R.id.textMailbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderDetail) convertView.getTag();
            }
            // A detail row needs at least eleven values: indexes 0 to 5 fill the text fields and
            // the icon, and index 10 fills the mailbox; indexes 6 to 9 are not read here.
            ArrayList<String> values = list.get(position);
            holder.textCallID.setText(values.get(0));
            holder.textCallDuration.setText(values.get(1));
            holder.textCallTime.setText(values.get(2));
            // Text colors are set on every bind, not only at inflation, so a recycled view picks
            // up the current Values colors.
            holder.textCallTime.setTextColor(Values.textColor);
            holder.textFolder.setText(values.get(3));
            holder.textUrgent.setText(values.get(4));
            // Both branches set the bitmap, so a recycled view does not keep the star from an
            // earlier row.
            if (values.get(5).equals("n")) {
                holder.imageCallIcon.setImageBitmap(starIcon);
            } else {
                holder.imageCallIcon.setImageBitmap(null);
            }
            holder.textMailbox.setText(values.get(10));
            holder.textCallDuration.setTextColor(Values.textColorCyan);
        }
        return convertView;
    }
    //<-- public View getView(int position, View convertView, ViewGroup parent) ---------------------------------------

    //======================================================================================================================
    @Override
    public int getItemViewType(int position) {
        ArrayList<String> values = list.get(position);
        // A row with one or two values is a divider; any row of three or more, such as an
        // eleven-value message row, is a detail.
        if (values.size() < 3) {        // date and totals row
            return 0;
        }
        return 1;                    // call detail row
    }

    //======================================================================================================================
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
