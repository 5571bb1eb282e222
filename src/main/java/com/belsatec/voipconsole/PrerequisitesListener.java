/*
 * Callback telling a screen whether its required collections became ready.
 */
package com.belsatec.voipconsole;

public interface PrerequisitesListener {
    void prerequisitesMet(boolean success);
}
