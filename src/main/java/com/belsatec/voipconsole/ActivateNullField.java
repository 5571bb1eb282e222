package com.belsatec.voipconsole;

/**
 * Single-method callback whose implementers answer isActive.
 */
public interface ActivateNullField {
    boolean isActive();
}
