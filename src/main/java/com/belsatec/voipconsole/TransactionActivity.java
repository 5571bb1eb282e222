/*
 * Shows a client's charges and payments as one list grouped by date, and lets the user add a new
 * charge or payment. Loading runs the charge and deposit collections as prerequisites; each of
 * them also feeds the shared allTransactions collection, and prerequisitesMet then rebuilds the
 * list rows from it. The add flow is askForAmount, then onClick, then saveSucceeded, which reloads
 * everything. The chargeType and amount fields carry the user's choice between those calls. Row
 * clicks map a list position back to a transaction by repeating the row layout that
 * requestSucceeded builds.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as its own prerequisites listener for loads and as the dialog click listener for the amount
 * dialog.
 */
public class TransactionActivity extends ViewActivity implements CollectionListener,
    PrerequisitesListener
{
    /**
     * Kept so onClick can tell this dialog apart from others routed to the same listener, and so
     * the button and field lookups can reach it after it is shown.
     */
    private AlertDialog amountDialog = null;
    /**
     * True for a charge and false for a payment, set in askForAmount and read again in onClick and
     * saveSucceeded.
     */
    private boolean chargeType = false;
    /**
     * Parsed in onClick and reused by saveSucceeded for the confirmation message, so it must not
     * change between the two.
     */
    private double amount = 0;
    
    /**
     * Static, so it outlives this activity instance; it is only updated when a detail row is
     * clicked.
     */
    public static Transaction currentTransaction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Skips all setup when a restart is pending, leaving the activity without a content view.
        if (RestarterActivity.restart) return;
        setContentView(R.layout.activity_call_log);
        collection = SystemTypes.getInstance().allTransactions;
        menuID = R.menu.transactions;
        errorName = "Transaction";
        if (getIntent().hasExtra("clientID"))
        {
            // The extra is read as a string, so a non-numeric value throws NumberFormatException
            // here; without the extra clientID keeps its inherited value.
            clientID = Integer.parseInt(getIntent().getStringExtra("clientID"));
        }
        createListView(R.id.listCallLog);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Walks the transactions as requestSucceeded lays them out, skipping header rows.
                int row = 0;
                long lastTime = 0;
                for (int i = 0; i < SystemTypes.getInstance().allTransactions.size(); i++)
                {
                    Transaction transaction = SystemTypes.getInstance().allTransactions.getTransaction(i);
                    if (transaction.date.getTime() != lastTime)
                    {
                        lastTime = transaction.date.getTime();
                        // Header rows select nothing. For example, with two transactions on the
                        // same date the rows are header, detail, detail, and position 2 reaches
                        // the second transaction at i = 1 with row already at 2.
                        if (row == position) return;
                        row++;
                    }
                    if (row == position)
                    {
                        currentTransaction = transaction;
                        return;
                    }
                    row++;
                }
            }});
        setTitle("Transactions");
        // A fresh start loads from the server; on recreation the rows are rebuilt from the shared
        // collection, which still holds the data from the earlier load.
        if (savedInstanceState == null)
        {
            busy.showSpinnerWithDim(true, 0.0f);
            executePrerequisites(this, false);
        }
        else requestSucceeded(SystemTypes.getInstance().allTransactions);
        TextView textUpdating =(TextView) findViewById(R.id.textUpdating);
        textUpdating.setTextColor(Values.textColor);
        textUpdating.setBackgroundColor(Values.dividerColor);
        textUpdating.setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.progressUpdate)).setVisibility(View.GONE);
        findViewById(R.id.textFooterLine).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textFooter)).setVisibility(View.GONE);
    }
    
    @Override
    public BaseAdapter createAdapter(int rowLayout)
    {
        return new TransactionAdapter(this, list);
    }

    @Override
    public void requestSucceeded(CollectionBase collection)
    {
        super.requestSucceeded(collection);
        // The sort must come first, because the header rows and the click mapping both rely on
        // equal dates being next to each other.
        SystemTypes.getInstance().allTransactions.sort();
        long lastTime = 0;
        for (int i = 0; i < SystemTypes.getInstance().allTransactions.size(); i++)
        {
            Transaction transaction = SystemTypes.getInstance().allTransactions.getTransaction(i);
            // A header row is inserted whenever the timestamp differs from the previous one, so a
            // header holds exactly one string and the adapter tells rows apart by that size.
            if (transaction.date.getTime() != lastTime)
            {
                ArrayList<String> newRow = new ArrayList<String>();
                newRow.add(Converters.convertDateToString(transaction.date));
                lastTime = transaction.date.getTime();
                list.add(newRow);
            }
            ArrayList<String> newRow = new ArrayList<String>();
            newRow.add(transaction.description);
            // Each detail row holds three strings: the description, then the charge column, then
            // the deposit column. A charge of 5 gives [description, amount, ""], while a payment
            // gives [description, "", amount].
            if (!transaction.chargeType) newRow.add("");
            newRow.add(Msg.formatDollars("%0",transaction.amount));
            if (transaction.chargeType) newRow.add("");
            list.add(newRow);
        }
        listAdapter.notifyDataSetChanged();
        busy.showSpinner(false);
    }

    @Override
    public void executeMenu(int itemID, int position, boolean isContext, MenuItem selectedItem)
    {
        switch (itemID)
        {
            case R.id.action_sort_by_number:
                setSortOrder(0);
                break;
            case R.id.action_add_charge:
                askForAmount(true);
                break;
            case R.id.action_add_deposit:
                askForAmount(false);
                break;
            case R.id.action_refresh:
                busy.showSpinner(true);
                executePrerequisites(this, true);
                break;
        }
        // The base class still gets every item, including the ones handled above.
        super.executeMenu(itemID, position, isContext, selectedItem);
    }

    public void executePrerequisites(PrerequisitesListener listener, boolean notImmediate)
    {
        PrerequisitesTask prereqs = new PrerequisitesTask(listener);
        // With no positive client ID nothing is queued and the task runs empty.
        if (clientID > 0) 
        {
            // Each loaded item is also added to allTransactions, so clearing it first keeps a
            // reload from listing transactions twice.
            SystemTypes.getInstance().allTransactions.clear();
            SystemTypes.getInstance().charges.setClientID(clientID);
            SystemTypes.getInstance().deposits.setClientID(clientID);
            prereqs.add(SystemTypes.getInstance().charges.clear());
            prereqs.add(SystemTypes.getInstance().deposits.clear());
        }
        prereqs.execute();
    }
    
    @Override
    public void prerequisitesMet(boolean success)
    {
        busy.showSpinner(false);
        // The list is rebuilt even when loading failed, using whatever allTransactions holds.
        requestSucceeded(SystemTypes.getInstance().allTransactions);
    }
    
    private void askForAmount(boolean charge)
    {
        String message = "Add Payment";
        if (charge) message = "Add Charge";
        // Stored now because the choice is only read back after the dialog closes.
        chargeType = charge;
        amountDialog = Alerts.question("",message,this,R.layout.popup_transaction_addition,
            false,"OK",this,"Cancel",this,"Clear",null);
        // The dialog's fields exist only once it is shown, so the length listeners are attached in
        // onShow.
        amountDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {        
            @Override
            public void onShow(DialogInterface dialog)
            {
                final EditTextEx textAmount = (EditTextEx) amountDialog.findViewById(R.id.textAmount);
                final EditTextEx textDescription = (EditTextEx) amountDialog.findViewById(R.id.textDescription);
                textAmount.setOnLengthChangeListener(new LengthChangeListener()
                {
                    @Override
                    public void onLengthChanged(EditTextEx edit, int length)
                    {
                        // OK is enabled only while both the amount and the description are
                        // non-empty; each listener checks its own length together with the other
                        // field.
                        boolean enable = (length > 0) && (textDescription.getText().toString().length() > 0);
                        amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
                    }
                });
                textDescription.setOnLengthChangeListener(new LengthChangeListener()
                {
                    @Override
                    public void onLengthChanged(EditTextEx edit, int length)
                    {
                        boolean enable = (length > 0) && (textAmount.getText().toString().length() > 0);
                        amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
                    }
                });
            }
        });
        amountDialog.show();
        OS.showKeyboard(false);
        // getButton works only after show. A listener set directly on the button replaces the
        // dialog's default handling, so Clear empties the fields without closing the dialog.
        amountDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                ((EditText) amountDialog.findViewById(R.id.textDescription)).setText("");
                EditText amountText = (EditText) amountDialog.findViewById(R.id.textAmount);
                amountText.setText("");
                amountText.requestFocus();
                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        // Both fields start empty, so OK starts disabled until the length listeners enable it.
        amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (dialog == amountDialog)
        {
            TextView amountText = (TextView) amountDialog.findViewById(R.id.textAmount);
            OS.hideKeyboard(amountText);
            // Cancel returns before the base onClick is called.
            if (which == DialogInterface.BUTTON_NEGATIVE) return;
            TextView descriptionText = (TextView) amountDialog.findViewById(R.id.textDescription);
            // Input that does not parse leaves the amount at 0, and so does a value like "-3".
            // Either way the check below sends nothing.
            amount = 0;
            try
            {
                amount = Double.parseDouble(amountText.getText().toString());
            }
            catch (NumberFormatException e) { /* Invalid input leaves the amount at zero. */ }
            String description = descriptionText.getText().toString();
            if ((which == DialogInterface.BUTTON_POSITIVE) && (amount > 0))
            {
                RequestTask saveTask;
                if (chargeType)
                {
                    // The two requests differ only in the action name and in whether the value
                    // goes under "charge" or "payment"; both send the client ID and the
                    // description.
                    saveTask = requests.getSaveTask("addCharge", true, null);
                    saveTask.addParam("client", clientID);
                    saveTask.addParam("charge", amount);
                    saveTask.addParam("description", description);
                }
                else
                {
                    saveTask = requests.getSaveTask("addPayment", true, null);
                    saveTask.addParam("client", clientID);
                    saveTask.addParam("payment", amount);
                    saveTask.addParam("description", description);
                }
                busy.showSpinner(true);
                requests.executeSaveTasks();
            }
        }
        super.onClick(dialog, which);
    }

    @Override
    public void saveSucceeded(JSONObject json)
    {
        String type = "Payment";
        if (chargeType) type = "Charge";
        showToast(Msg.formatDollars("%0 of $%1 Successfully Made", type, amount));
        // Reloads both collections so the new entry appears in the list.
        executePrerequisites(this,true);
    }
}
