/*
 * Callback that receives a changed Preference together with its new value.
 */
package com.belsatec.voipconsole;

import android.preference.Preference;

public interface RecordingListener {
	void recordingChanged(Preference preference, Object newValue);
}
