/*
 * Records one bulk routing change so it can be undone later. The constructor resolves the source
 * and target routing strings to objects, keeping readable type and name labels. addMember logs
 * each changed object with its old and new route, storing only its class name and IDs. performUndo
 * then finds each logged object afresh, puts back its old route and queues a save for it. All
 * queued saves run together in one batch.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.Date;

public class MassMove {

  public Date created = new Date();
  public String oldType = "";
  public String oldName = "";
  public String newType = "";
  public String newName = "";

  /**
   * Holds a class name and IDs rather than the object itself, so getObject finds the instance the
   * collection holds at undo time.
   */
  class MassMoveElement {
    String type = "";
    int id = -1;
    long longID = -1;
    String oldRoute = "";
    String newRoute = "";

    public MassMoveElement(ObjectBase object, String oldRoute, String newRoute) {
      type = object.getClass().getSimpleName();
      id = object.id;
      this.oldRoute = oldRoute;
      this.newRoute = newRoute;
      try {
        // For an object that is not a DID the cast throws. The exception is caught, and longID
        // stays -1.
        DID did = (DID)object;
        if (did != null) {
          longID = did.longID;
        }
      }
      catch (Exception e) {}
    }

    public ObjectBase getObject() {
      CollectionBase collection = SystemTypes.getInstance().getCollectionFromClassName(type);
      if (collection != null) {
        // DIDs are looked up by longID and every other type by int id. null comes back when no
        // collection matches the class name.
        if (collection.getClass().getSimpleName().equals("DIDCollection")) {
          return ((DIDCollection)collection).getByLongID(longID);
        }
        else {
          return collection.getObjectByID(id);
        }
      }
      else {
        return null;
      }
    }
  }

  public ArrayList<MassMoveElement> moves = new ArrayList<>();

  public MassMove(String toType, String toTypeLong, String toName, String toNameLong) {

    RoutingParts parts = new RoutingParts(toType);
    CollectionBase collection = SystemTypes.getInstance().types.findCollectionByName(parts.type);
    ObjectBase object;
    if (collection != null) {
      // "account" routes name a sub-account by value. It is looked up first in subAccounts, then
      // in callAccounts, and its label comes from the description.
      if (parts.typeLower.equals("account")) {
        object = SystemTypes.getInstance().subAccounts.getObjectByName(parts.value);
        if (object == null) {
          object = SystemTypes.getInstance().callAccounts.getSubAccountByName(parts.value);
        }
        if (object != null) {
          oldType = object.elementName;
          oldName = ((SubAccount)object).description;
        }
      }
      else {
        // A positive intValue is used as the ID. Otherwise the ID is parsed from the long form of
        // the same route.
        if (parts.intValue > 0) {
          object = collection.getObjectByID(parts.intValue);
        }
        else {
          object = collection.getObjectByID(new RoutingParts(toTypeLong).intValue);
        }
        if (object != null) {
          oldType = object.elementName;
          oldName = object.getName();
        }
      }
    }

    parts = new RoutingParts(toName);
    collection = SystemTypes.getInstance().types.findCollectionByName(parts.type);
    if (collection != null) {
      if (parts.typeLower.equals("account")) {
        object = SystemTypes.getInstance().subAccounts.getObjectByName(parts.value);
        if (object == null) {
          object = SystemTypes.getInstance().callAccounts.getSubAccountByName(parts.value);
        }
        if (object != null) {
          newType = object.elementName;
          newName = ((SubAccount)object).description;
        }
      }
      else {
        if (parts.intValue > 0) {
          object = collection.getObjectByID(parts.intValue);
        }
        else {
          object = collection.getObjectByID(new RoutingParts(toNameLong).intValue);
        }
        if (object != null) {
          newType = object.elementName;
          newName = object.getName();
        }
      }
    }
  }

  public MassMoveElement addMember(ObjectBase object, String oldRoute, String newRoute) {
    MassMoveElement element = new MassMoveElement(object, oldRoute, newRoute);
    moves.add(element);
    return element;
  }

  public void performUndo() {
    MultipleRequests tasks = new MultipleRequests(MainActivity.getInstance());
    boolean updateAuth = true;
    // Members are undone newest first. updateAuth is true only for the first save task queued.
    for (int i = moves.size() - 1; i >= 0; i--) {
      MassMoveElement element = moves.get(i);
      ObjectBase object = element.getObject();
      // Objects no longer found are skipped without a save.
      if (object != null) {
        // Passing the routes in swapped order turns newRoute back into oldRoute.
        object.updateRouting(element.newRoute, element.oldRoute);
        RequestTask task = tasks.getSaveTask(object.writeString, updateAuth, object);
        task.multiTask = tasks;
        object.saveToServerFromMassChange(MainActivity.getInstance(), false, task, false);
        updateAuth = false;
      }
    }
    tasks.executeSaveTasks();
  }

}
