/*
 * Keeps a showOnHome flag for each account, keyed by the account string, in a map loaded once from
 * a string set in the default SharedPreferences. Each stored string is parsed by
 * SubAccountExtraData and rebuilt with its toString on save, which writes only entries whose
 * account callAccounts can still find by ID. setShowOnHome and addAccount change only memory until
 * save runs, while addNewAccount and removeAccount save at once.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SubAccountExtraCollection
{
    private             SharedPreferences           prefs       = null;
    /**
     * Keyed by account string; when two stored strings carry the same account, the one loaded
     * later replaces the earlier.
     */
    private    final    HashMap<String, SubAccountExtraData>    dataBase    = new HashMap<String, SubAccountExtraData>();
    
    public SubAccountExtraCollection()
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        Set<String> vals    = null;
        // The preference key comes from the accounts collection's getFullName, and save writes
        // under the same key.
        String    fn        = SystemTypes.getInstance().accounts
                .getFullName("SubAccountExtras");
        vals    = prefs.getStringSet(fn, null);
        if(vals != null)
        {
            Set<String> tmp = Collections.synchronizedSet(vals);
            Iterator<String> ci = tmp.iterator();
            while(ci.hasNext())
            {
                String dbString = ci.next();
                SubAccountExtraData data = new SubAccountExtraData(dbString);
                dataBase.put(data.account, data);
            }
        }
    }
    
    public int size()
    {
        return dataBase.size();
    }
    
    public void save()
    {
        Set<String> vals = new HashSet<String>();
        Iterator<SubAccountExtraData> ci = dataBase.values().iterator();
        while(ci.hasNext())
        {
            SubAccountExtraData data  = ci.next();
            // Entries for accounts callAccounts no longer finds are left out of the stored set but
            // stay in the map.
            if(SystemTypes.getInstance().callAccounts.getObjectByID(data.account) != null)
                vals.add(data.toString());
        }
        String    fn        = SystemTypes.getInstance().accounts
                .getFullName("SubAccountExtras");
        // The old set is removed and the new one put in two separate edits, each committed
        // synchronously.
        prefs.edit().remove(fn).commit();
        prefs.edit().putStringSet(fn, vals).commit();
    }
    
    public void remove(Account a)
    {
        // Uses the given account's getFullName rather than the accounts collection's, and leaves
        // the in-memory map untouched.
        String    fn        = a.getFullName("SubAccountExtras");
        prefs.edit().remove(fn).commit();
    }
    
    public boolean getShowOnHome(String account)
    {
        // An empty or unknown account reports false.
        if(account.length() <= 0 || dataBase.containsKey(account) == false) return false;
        else return dataBase.get(account).showOnHome;
    }
    
    public void setShowOnHome(String account, boolean showOnHome)
    {
        if(dataBase.containsKey(account) == false) addAccount(account, showOnHome);
        else dataBase.get(account).showOnHome = showOnHome;
    }
    
    public void addAccount(String accountFullID, boolean showOnHome)
    {
        SubAccountExtraData data = new SubAccountExtraData(accountFullID, showOnHome);
        dataBase.put(accountFullID, data);
    }
    
    public boolean initialFill()
    {
        // Fills only an empty map; with any entry present it returns false and changes nothing.
        if(dataBase.size() != 0) return false;
        
        // add all sub accounts
        int count    = 5;
        // Below 9 call accounts, count starts at 9999 so every account shows on home; otherwise
        // only the first 5 non-"all" keys do. Example: 12 accounts with no "all" key give 5 true,
        // 7 false, and count ends at -7.
        if(SystemTypes.getInstance().callAccounts.size() < 9) count = 9999;
        for(int c = 0; c < SystemTypes.getInstance().callAccounts.size(); c++)
        {
            String key = SystemTypes.getInstance().callAccounts.getObject(c).key;
            if(key.equalsIgnoreCase("all") == true) continue;
            
            boolean home = true;
            if(count <= 0) home = false;
            addAccount(key, home);
            count--;
        }
        save();
        // count goes negative only when at least one account was added with showOnHome false, so
        // true means some accounts were left off the home screen.
        if(count < 0) return true;
        else return false;
    }
    
    public boolean addNewAccount(SubAccount sa)
    {
        addAccount(sa.name, sa.showOnHomeScreen);
        save();
        // Returns the flag just saved, so the caller learns whether the new account appears on the
        // home screen.
        return sa.showOnHomeScreen;
    }
    
    public void removeAccount(SubAccount sa)
    {
        if(dataBase.containsKey(sa.name) == false) return;
        dataBase.remove(sa.name);
        save();
    }
}
