/*
 * Declares a pair of string transforms, one applied to input text and one to output text.
 */
package com.belsatec.voipconsole;

public interface NamesPostProcess {

	String inputProcess(String text);
	String outputProcess(String text);
	
}
