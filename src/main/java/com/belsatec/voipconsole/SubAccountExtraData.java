package com.belsatec.voipconsole;

/**
 * Extra settings of one call account. Stored form is "account~1" (shown on the home screen) or
 * "account~0".
 */
public class SubAccountExtraData
{
    public String   account     = "";
    public boolean  showOnHome  = false;

    // Initialize from the stored string; bad input keeps the defaults:
    public SubAccountExtraData(String dbString)
    {
        try
        {
            int sep = dbString.lastIndexOf("~");
            if(sep >= 0)
            {
                account     = dbString.substring(0, sep);
                showOnHome  = dbString.substring(sep + 1).equals("1");
            }
        }
        catch(Exception e) {}
    }

    public SubAccountExtraData(String account, boolean showOnHome)
    {
        this.account    = account;
        this.showOnHome = showOnHome;
    }

    // The separator must match the one the string constructor looks for.
    @Override
    public String toString()
    {
        return account + "~" + (showOnHome ? "1" : "0");
    }
}
