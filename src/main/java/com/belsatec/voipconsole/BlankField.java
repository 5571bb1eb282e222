package com.belsatec.voipconsole;

/**
 * Tells whether a field's stored value should count as empty.
 */
public interface BlankField {
    boolean isBlank(String value);
}
