package com.belsatec.voipconsole;

/**
 * Callback that receives the chosen account and its list index.
 */
public interface AccountListener {
    void accountSelected(Account account, int accountIndex);
}
