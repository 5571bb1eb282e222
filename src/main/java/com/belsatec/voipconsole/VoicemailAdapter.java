/*
 * Draws each voicemail row from its list of strings and reuses recycled views through a ViewHolder
 * stored in the tag. Column 0 is the name, column 1 the secondary text and column 2 the
 * transcription flag. Optional columns 3 and 4 hold the name and secondary colours as decimal int
 * strings, and empty or absent ones fall back to the Values colours.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class VoicemailAdapter extends AdapterBase {

    public VoicemailAdapter(Activity _activity, ArrayList<ArrayList<String>> list) {
        super(_activity, list);
        // Points the base class at column 3, the same column getView reads for the name colour.
        grayIndex=3;
    }

    private class ViewHolder {
        TextView textName, textSecondary;
        ImageView imageTranscriptionIcon;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Views are inflated once and their children cached in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_voicemail, null);
            holder = new ViewHolder();
            holder.textName = (TextView) convertView.findViewById(R.id.textItemListName);
            holder.textSecondary = (TextView) convertView.findViewById(R.id.textItemListSecondary);
            holder.imageTranscriptionIcon = (ImageView) convertView.findViewById(R.id.imageTranscribeIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ArrayList<String> names = list.get(position);
        holder.textName.setText(names.get(0));
        holder.textSecondary.setText(names.get(1));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
        // The light theme swaps in a black transcription icon.
        if (prefs.getBoolean("checkLightTheme", false)) {
            holder.imageTranscriptionIcon.setImageResource(R.drawable.transcribe_black);
        }
        if (names.get(2) == "1") {
            holder.imageTranscriptionIcon.setVisibility(View.VISIBLE);
        } else {
            holder.imageTranscriptionIcon.setVisibility(View.GONE);
        }
        // Missing or empty colour columns, as in normal-mode rows, use the default colours;
        // present ones are parsed and applied directly.
        if (names.size() > 3 && names.get(3).length() > 0) {
            int nameColor = Integer.parseInt(names.get(3));
            holder.textName.setTextColor(nameColor);
        } else
            holder.textName.setTextColor(Values.textColor);
        if (names.size() > 4 && names.get(4).length() > 0) {
            int phoneColor = Integer.parseInt(names.get(4));
            holder.textSecondary.setTextColor(phoneColor);
        } else
            holder.textSecondary.setTextColor(Values.textColorGreen);

        return convertView;
    }
}
