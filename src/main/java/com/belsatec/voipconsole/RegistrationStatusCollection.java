/*
 * Keeps an ordered list of RegistrationStatus entries and lets callers look them up by position,
 * by SubAccount reference or by sub-account id, cancel them all, and add or remove a
 * CollectionListener on every entry. Entries are created only through newRegistration, which
 * attaches all given listeners before the entry is stored.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

public class RegistrationStatusCollection {

    /**
     * Order follows insertion, and newRegistration does not check for an existing entry, so one
     * sub-account can appear more than once.
     */
    private final ArrayList <RegistrationStatus> registrations = new ArrayList <RegistrationStatus> ();

    public RegistrationStatus getRegistration (int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
        return registrations.get (index);
    }

    public void clear () {
        registrations.clear ();
    }

    public int size () {
        return registrations.size();
    }

    public void cancelAll () {
        for (int i=0; i<registrations.size(); i++) {
            registrations.get(i).cancel();
        }
    }

    public RegistrationStatus getBySubAccount (SubAccount subAccount) {
        for (int i=0; i<registrations.size(); i++) {
            // Matches by reference, so a different SubAccount object with the same id does not
            // match; passing null returns the first entry whose subAccount is null.
            if (registrations.get(i).subAccount == subAccount) {
                return registrations.get(i);
            }
        }
        return null;
    }

    public RegistrationStatus getBySubID (int id) {
        for (int i=0; i<registrations.size(); i++) {
            if (registrations.get(i).subAccount != null) {
                if (registrations.get(i).subAccount.id == id) {
                    return registrations.get(i);
                }
            }
            else if (id == 0) {
                return registrations.get(i);
            }
        }
        return null;
    }

    public RegistrationStatus newRegistration (SubAccount subAccount, String debugSource, CollectionListener listener, CollectionListener... extras) {
        RegistrationStatus registration = new RegistrationStatus(subAccount, debugSource, listener);

        for (int i=0; i<extras.length; i++) {
            registration.addListener(extras [i]);
        }

        registrations.add(registration);
        return registration;
    }

    public void removeSubAccount (SubAccount subAccount) {
        RegistrationStatus doomedOne;

        // A null argument is looked up by reference to find the entry without a sub-account;
        // otherwise the id is used, so an equal-id copy of the SubAccount still matches. Only the
        // first match is removed.
        if (subAccount == null) {
            doomedOne = getBySubAccount (subAccount);
        }
        else {
            doomedOne = getBySubID(subAccount.id);
        }

        if (doomedOne != null) {
            registrations.remove(doomedOne);
        }
    }

    public void removeListener (CollectionListener listener) {
        for (int i=0; i<registrations.size(); i++) {
            registrations.get(i).removeListener(listener);
        }
    }

    public void addListener (CollectionListener listener) {
        // Reaches only the entries present now; later entries get only the listeners passed to
        // newRegistration.
        for (int i=0; i<registrations.size(); i++) {
            registrations.get(i).addListener(listener);
        }
    }

}
