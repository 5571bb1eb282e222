/*
 * Receives a collection's request outcome: success, or failure with message and request string.
 */
package com.belsatec.voipconsole;

public interface CollectionListener
{
    public void requestSucceeded(CollectionBase collection);
    public void requestFailed(CollectionBase collection, String message, String requestString);
}
