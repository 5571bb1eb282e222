/*
 * Loads one kind of transaction, charges or deposits, for one client, as chosen by the flag passed
 * to the constructor. Each item read is tagged with that kind and added both to this collection
 * and to the shared allTransactions.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class TransactionCollection extends CollectionBase
{
    /**
     * Copied onto every Transaction so the list can tell which column its amount belongs in.
     */
    private boolean chargeType;
    private int clientID = 0;
    
    public TransactionCollection(String transactionType, boolean chargeType)
    {
        super(transactionType);
        this.chargeType = chargeType;
        this.sortOrder = 0;
    }

    @Override
    protected void addItem(JSONObject fieldSet)
    {
        synchronized (this)
        {
            Transaction transaction = new Transaction(fieldSet);
            transaction.chargeType = chargeType;
            addMember(transaction);
            // The shared collection is never cleared here; the caller must clear it before a
            // reload.
            SystemTypes.getInstance().allTransactions.addMember(transaction);
        }
        super.addItem(fieldSet);
    }
 
    public Transaction getTransaction(int index)
    {
        return (Transaction) members.get(index);
    }

    @Override
    public void addExtraParameters()
    {
        // Sends the stored client, or 0 if setClientID was not called first.
        addParam("client", clientID);
    }

    public void setClientID(int clientID)
    {
        this.clientID = clientID;
    }
}
