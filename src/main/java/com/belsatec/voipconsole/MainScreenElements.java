/*
 * Builds the main screen's list rows from drawer items and their collections, writing into the
 * list that MainActivity owns. addRows appends a row for each visible, non-divider drawer item,
 * with section dividers before the reseller and audio-conference groups. Each row's list index is
 * stored in xRef and its drawer map ID in xRefByID. Later count updates write into cell 2 of those
 * rows and refresh the activity's adapter. Because the stored indices are list positions, clear
 * must run before the rows are rebuilt.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.HashMap;

public class MainScreenElements {

  /**
   * This map cross-references a list index with its drawer item,
   * collection and view ID. It is also used for updating counts
   * in the list.
   */
  private final HashMap<Integer, MainScreenItem> xRef = new HashMap<>();
  /**
   * Holds the same items as xRef, keyed by drawer map ID instead of by list index.
   */
  private final HashMap<Integer, MainScreenItem> xRefByID = new HashMap<>();

  private MainActivity main = null;
  private Drawer drawer = null;

  private ArrayList<ArrayList<String>> list = null;
  private boolean audioConfHeader = false;

  public MainScreenElements() {
    // MainActivity.getInstance() must return an instance whose drawer and list are already set,
    // since both are read here.
    main = MainActivity.getInstance();
    drawer = main.drawer;
    list = main.list;
  }

  public void clear() {
    list.clear();
    xRef.clear();
    xRefByID.clear();
  }

  public void addRows(boolean canUpdate) {
    // Reset so each rebuild adds the audio-conferencing header at most once.
    audioConfHeader = false;
    addRow(11, SystemTypes.getInstance().dids, canUpdate);
    addRow(13, SystemTypes.getInstance().subAccounts, canUpdate);
    addRow(14, SystemTypes.getInstance().parkings, canUpdate);
    addRow(15, SystemTypes.getInstance().filters, canUpdate);
    addRow(16, SystemTypes.getInstance().actions, canUpdate);
    addRow(17, SystemTypes.getInstance().voicemails, canUpdate);
    addRow(18, SystemTypes.getInstance().ringGroups, canUpdate);
    addRow(19, SystemTypes.getInstance().forwards, canUpdate);
    addRow(20, SystemTypes.getInstance().callbacks, canUpdate);
    addRow(21, SystemTypes.getInstance().disas, canUpdate);
    addRow(22, SystemTypes.getInstance().huntings, canUpdate);
    addRow(23, SystemTypes.getInstance().queues, canUpdate);
    addRow(24, SystemTypes.getInstance().recordings, canUpdate);
    addRow(25, SystemTypes.getInstance().ivrs, canUpdate);
    addRow(26, SystemTypes.getInstance().sequences, canUpdate);
    addRow(27, SystemTypes.getInstance().uris, canUpdate);
    addRow(28, SystemTypes.getInstance().conditions, canUpdate);
    addRow(29, SystemTypes.getInstance().phonebook, canUpdate);
    addRow(30, SystemTypes.getInstance().phoneGroup, canUpdate);
    addRow(33, SystemTypes.getInstance().participants, canUpdate);
    addRow(34, SystemTypes.getInstance().conferences, canUpdate);
    // Client and package rows are added only when the reseller API is in use.
    if (Values.useResellerAPI) {
      addRow(31, SystemTypes.getInstance().clients, canUpdate);
      addRow(32, SystemTypes.getInstance().packages, canUpdate);
    }
  }

  public void addResellerRows(boolean canUpdate) {
    addRow(31, SystemTypes.getInstance().clients, canUpdate);
    addRow(32, SystemTypes.getInstance().packages, canUpdate);
  }

  private void addRow(int mapID, CollectionBase collection, boolean updatable) {
    DrawerItem item = drawer.getItem(mapID);
    // 31/32: reseller clients and packages; 33/34: conference participants and conferences
    if (mapID == 31) {
      // The reseller divider is added when either the client item (31) or the package item (32) is
      // visible.
      if (item.visible || drawer.getItem(32).visible) {
        addDivider("Reseller Elements", "Touch Item to Edit", false);
      }
    }
    else if ((mapID == 33 || mapID == 34)
        && !audioConfHeader && item.visible) {
      addDivider("Audio Conferencing", "Touch Item to Edit", false);
      audioConfHeader = true;
    }
    if (item != null && item.visible && !item.divider) {
      MainScreenItem screenItem = new MainScreenItem(item, collection, mapID, list.size());
      // The index is taken before the add, so it equals the new row's position.
      xRef.put(list.size(), screenItem);
      xRefByID.put(mapID, screenItem);
      ArrayList<String> row =  new ArrayList<>();
      row.add("");
      row.add(item.name);
      // An updatable row whose collection is invalid or empty gets a blank count. Otherwise it
      // shows the size as formatted by Msg.format.
      if (updatable && (!collection.isValid() || collection.size() == 0)) {
        row.add("");
      }
      else {
        row.add(Msg.format("%0", collection.size()));
      }
      list.add(row);
    }
  }

  private int addDivider(String name, String comment, boolean refresh) {
    ArrayList<String> row = new ArrayList<>();
    // The adapter matches "Div" case-insensitively, and its click handlers strip the leading space
    // added to the name.
    row.add("Div");
    row.add(" " + name);
    row.add(comment);
    if (refresh) {
      row.add("1");
    }
    else {
      row.add("0");
    }
    list.add(row);
    return list.size() - 1;
  }

  public void updateCounts() {
    for (MainScreenItem item: xRef.values()) {
      try {
        // Rows whose collection is invalid keep their old text. Each row's exception is caught, so
        // one failing row does not stop the others.
        if (item.collection.isValid()) {
          list.get(item.index).set(2, Msg.format("%0", item.collection.size()));
        }
      }
      catch (Exception e) {
        e.getMessage();
      }
    }
    main.listAdapter.notifyDataSetChanged();
  }

  public void updateCount(int mapID) {
    MainScreenItem item = xRefByID.get(mapID);
    // An unknown mapID changes nothing but still refreshes the adapter.
    if (item != null && item.collection.isValid()) {
      list.get(item.index).set(2, Msg.format("%0", item.collection.size()));
    }
    main.listAdapter.notifyDataSetChanged();
  }

  public void updateAccount(String account) {
    // Writes cell 2 of the first row, so the list needs at least one row with three cells. The
    // adapter is not refreshed here.
    list.get(0).set(2, account);
  }

  public int getIDFromIndex(int index) {
    // Returns -1 for divider rows and for indices with no row recorded.
    if (xRef.containsKey(index)) {
      return xRef.get(index).id;
    }
    else {
      return -1;
    }
  }

}
