package com.belsatec.voipconsole;

/**
 * Call types from getCallTypes ("call_types": value/description). The string key (all, incoming,
 * outgoing_usa, ... or a DID number) is what CallListMatcher gets back from reverseKey.
 */
public class CallTypeCollection extends ValueCollection {

    public CallTypeCollection(String key, boolean arg) {
        super(key, arg);
    }
}
