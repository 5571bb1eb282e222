/*
 * Callback interface through which an EditTextEx reports a new length in seconds.
 */
package com.belsatec.voipconsole;

public interface LengthChangeListener {
  void onLengthChanged(EditTextEx edit, int seconds);
}
