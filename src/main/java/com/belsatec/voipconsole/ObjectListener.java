package com.belsatec.voipconsole;

/**
 * result carries a status or raw response text; requestString is the request that produced it.
 */
public interface ObjectListener {

	void objectRequestSucceeded(ObjectBase object);
	void objectRequestFailed(ObjectBase object, String result, String requestString);
	
}
