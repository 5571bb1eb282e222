/*
 * Renders the rows built by TransactionActivity, which are of two kinds: date headers and
 * transaction details. Each row arrives as a list of strings; a list with fewer than three strings
 * is drawn as a header and any other list as a detail line. Each kind has its own layout and view
 * holder, stored in the view's tag for reuse.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class TransactionAdapter extends AdapterBase
{

    public TransactionAdapter(Activity activity, ArrayList<ArrayList<String>> list)
    {
        super(activity, list);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Header rows hold one string and detail rows hold three, so size alone decides the type.
        if (list.get(position).size() < 3) return 0;
        return 1;
    }
    
    @Override
    public int getViewTypeCount()
    {
        // Declaring two types makes the list recycle a view only for a row of the same type, so
        // the tag cast below matches the layout it was inflated from.
        return 2;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        if (getItemViewType(position) == 0)
        {
            ViewHolderDate holder = null;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.row_transaction_date, null);
                holder = new ViewHolderDate();
                holder.textTransactionDate = (TextView) convertView.findViewById(R.id.textTranDateDate);
                holder.textTransactionCharge = (TextView) convertView.findViewById(R.id.textTranDateCharge);
                holder.textTransactionDeposit = (TextView) convertView.findViewById(R.id.textTranDateDeposit);
                holder.textTransactionDate.setTextColor(Values.dividerTextColor);
                holder.textTransactionDate.setBackgroundColor(Values.dividerColor);
                // Only the date text is filled in on a header; the charge and deposit cells just
                // get the divider background so the header reads as one band.
                holder.textTransactionCharge.setBackgroundColor(Values.dividerColor);
                holder.textTransactionDeposit.setBackgroundColor(Values.dividerColor);
                convertView.setBackgroundColor(Values.dividerColor);
                convertView.setTag(holder);
            }
            else holder = (ViewHolderDate) convertView.getTag();
    
            // The holder's views are looked up once per inflated view and reused on every later
            // bind.
            ArrayList<String> worklist = list.get(position);
            holder.textTransactionDate.setText(worklist.get(0));
        }
        else
        {
            ViewHolderDetail holder = null;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.row_transaction, null);
                holder = new ViewHolderDetail();
                holder.textTransactionDescription = (TextView) convertView.findViewById(R.id.textTransactionDescription);
                holder.textTransactionCharge = (TextView) convertView.findViewById(R.id.textTransactionCharge);
                holder.textTransactionDeposit = (TextView) convertView.findViewById(R.id.textTransactionDeposit);
                convertView.setTag(holder);
            }
            else holder = (ViewHolderDetail) convertView.getTag();
    
            ArrayList<String> worklist = list.get(position);
            holder.textTransactionDescription.setText(worklist.get(0));
            // The charge and deposit cells always get a string; the empty one blanks whichever
            // column does not apply.
            holder.textTransactionCharge.setText(worklist.get(1));
            holder.textTransactionDeposit.setText(worklist.get(2));
        }
        return convertView;
    }
    
    private class ViewHolderDate
    {
        TextView textTransactionDate;
        TextView textTransactionCharge;
        TextView textTransactionDeposit;
    }

    private class ViewHolderDetail
    {
        TextView textTransactionDescription;
        TextView textTransactionCharge;
        TextView textTransactionDeposit;
    }
}
