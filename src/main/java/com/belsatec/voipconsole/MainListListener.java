/*
 * Callback given a list row position and that row's label text.
 */
package com.belsatec.voipconsole;

public interface MainListListener {
  void onRefresh(int position, String text);
}
