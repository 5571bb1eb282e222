/*
 * Static helper that registers a broadcast receiver on MainActivity through the flag-taking
 * registerReceiver call. It returns the current sticky broadcast matching the filter, or null.
 */
package com.belsatec.voipconsole;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ReceiverRegistrar {

  private ReceiverRegistrar() {}

  public static Intent registerReceiver(
      MainActivity parent,
      BroadcastReceiver receiver,
      IntentFilter filter, int flag) {

    // noinspection WrongConstant
    return parent.registerReceiver(receiver, filter, flag);
  }
}
