/*
 * Adapts contact maps for a filterable list. It keeps a full copy of all contacts and a filtered
 * copy, and the filtered copy drives the count, the items and the rows. getFilter hands out one
 * filter, made on first use; its results replace the filtered copy and notify the view. Each map
 * is read through its "Name" and "Type" keys.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsAdapter extends SimpleAdapter {
    private List<HashMap<String, String>> filteredList = null;
    private List<HashMap<String, String>> fullContacts	= null;
    private ArrayFilter filter;

    /**
     * Both lists are copies, so changes to the caller's list after construction do not reach the
     * adapter.
     */
    public ContactsAdapter(Context context, List<HashMap<String, String>> list, int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);

        filteredList = new ArrayList<HashMap<String,String>>(list);
        fullContacts = new ArrayList<HashMap<String,String>>(list);
    }

    public int getCount() {
        return filteredList.size();
    }

    public Object getItem(int position) {
        return filteredList.get(position);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new ArrayFilter();
        }
        return filter;
    }

    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults return_value = new FilterResults();
            // A null or empty constraint restores every contact.
            if (prefix == null || prefix.length() == 0) {
                List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>(fullContacts);
                return_value.values = list;
                return_value.count = list.size();
            } else {
                // Matching ignores case and can occur anywhere in the name, not only at the start:
                // "ann" matches "Joanna".
                String prefix_string = prefix.toString().toLowerCase();

                List<HashMap<String, String>> values = fullContacts;
                List<HashMap<String, String>> newValues = new ArrayList<HashMap<String,String>>();

                for (int i = 0; i < values.size(); i++) {
                    String the_item = values.get(i).get("Name");
                    if (the_item.toLowerCase().contains(prefix_string)) {
                        newValues.add(values.get(i));
                    }
                }

                return_value.values = newValues;
                return_value.count = newValues.size();
            }

            return return_value;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null)
                filteredList = new ArrayList<HashMap<String,String>>((List<HashMap<String, String>>)results.values);
            else
                filteredList = new ArrayList<HashMap<String,String>>();

            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        // A row is inflated through the application context only when no recycled view is offered.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)OS.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_contacts, null);
        }

        HashMap<String, String> contact = filteredList.get(pos);
        ((TextView) v.findViewById(R.id.textContactName)).setText(contact.get("Name"));
        ((TextView) v.findViewById(R.id.textContactType)).setText(contact.get("Type"));

        return v;
    }

}
