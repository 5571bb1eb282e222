package com.belsatec.voipconsole;

/**
 * Notified of orientation changes and of the soft keyboard showing or hiding.
 */
public interface OrientationChanged {
	void orientationChanged(int orientation);
	void keyboardChanged(boolean visible);
}
