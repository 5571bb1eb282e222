/*
 * Ties one main-screen row to its drawer item, its collection, its drawer map ID and its list
 * index.
 */
package com.belsatec.voipconsole;

public class MainScreenItem {
  public DrawerItem item;
  public CollectionBase collection;
  public int id;
  public int index;

  public MainScreenItem(DrawerItem item, CollectionBase collection, int id, int index) {
    this.item = item;
    this.collection = collection;
    this.id = id;
    this.index = index;
  }
}
