package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen for DISAs. currentDISA is the single record handed to the editor for both add and
 * edit.
 */
public class DISAActivity extends ViewActivity implements PrerequisitesListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (RestarterActivity.restart) return;



    // create the layout
    setContentView(R.layout.activity_item_list);


    // set class parameters
    collection = SystemTypes.getInstance().disas;
    // Element type 21 must match the value DISAEditorFragment passes to createFinder and
    // disableWriteIfNeeded.
    elementType = 21;
    menuID = R.menu.disa;
    contextMenuID = R.menu.standard_context;
    errorName = "DISA";
    createListView(R.id.listServers);



    // set the title of the window
    setTitle("DISAs");


    // Fills the list from the cached collection right away, without waiting for a server request.
    requestSucceeded(SystemTypes.getInstance().disas);
  }






  /**
   * Must be set before DISAEditorActivity is launched, because the editor fragment reads it
   * directly.
   */
  public static DISA currentDISA;













  /**
   *  This method is called when the listadapter is created,
   *  use it to do a custom adapter for this type of listview
   */
  @Override
  public BaseAdapter createAdapter(int layoutID) {
    return new ItemListAdapter(this, list);
  }






  /**
   *  This method is called when the save button is pressed
   */
  @Override
  protected void saveChanges() {
    currentDISA.saveToServer(this, true, null, true);
  }






  @Override
  public void findUsages(int position) {
    // fetch the selected disa from the systemtypes collection
    DISA disa = SystemTypes.getInstance().disas.getDISA(position);


    passParams(disa.name, "DISA", "disa", disa.id);
  }






  @Override
  public boolean isDeleteAllowed(int position) {
    // build some status messages
    String title = "DISA";


    // fetch the selected disa from the systemtypes collection
    DISA disa = SystemTypes.getInstance().disas.getDISA(position);


    return checkIfUsed(position, title, disa.name, "DISA", "disa", disa.id, "");
  }






  @Override
  public void findOrphans() {
    for (int i = 0; i < SystemTypes.getInstance().disas.size(); i++) {
      DISA disa = SystemTypes.getInstance().disas.getDISA(i);


      // A DISA with no usages is grayed to mark it as an orphan.
      if (!passParamsBool(disa.name, "DISA", "disa", disa.id))
        setGray(i, true);
    }


    listAdapter.notifyDataSetChanged();
  }






  @Override
  public void saveSucceeded(JSONObject data) {
    String type = "Saved";
    // An old ID of 0 means the record was new. Only then is it added to the collection and a full
    // reload requested.
    int oldID = currentDISA.id;


    try {
      // If the server reply has no ID, the ID stays unchanged, the record is not added, and the
      // message still says "Saved".
      currentDISA.id = data.getInt("disa");	// read the new or existing ID from the server


      if (oldID == 0) {
        type = "Added";
        SystemTypes.getInstance().disas.addMember(currentDISA);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }


    // show a message to the user
    showToast("DISA Successfully " + type);


    if (oldID == 0) {
      SystemTypes.getInstance().disas.requestFull(this);
    } else {
      requestSucceeded(SystemTypes.getInstance().disas);
    }
  }






  @Override
  public void saveFailed(boolean relaunch) {
    // relaunch reopens the editor with the unsaved record. Otherwise the list reloads from the
    // server to drop local changes.
    if (relaunch) {
      // return to the editor
      reLaunchEditor(DISAEditorActivity.class);
    } else {
      // reload the list
      busy.showSpinner(true);
      SystemTypes.getInstance().disas.requestFull(this);
    }
  }








  @Override
  public void requestSucceeded(CollectionBase collection) {
    super.requestSucceeded(collection);


    // Sorting happens before the rows are built, so row positions match the getDISA(position)
    // indexes used by the menu and delete handlers.
    SystemTypes.getInstance().disas.sort();
    for (int i = 0; i < SystemTypes.getInstance().disas.size(); i++) {
      DISA d = SystemTypes.getInstance().disas.getDISA(i);


      // Each row has two columns, name then pin.
      ArrayList<String> row = new ArrayList<>();
      row.add(d.name);															// store the column for this row
      row.add(d.pin);															// store the column for this row
      list.add(row);
    }


    listAdapter.notifyDataSetChanged();
    busy.showSpinner(false);
    refreshOrphans();
  }






  @Override
  public void executeMenu(int id, int position, boolean context, MenuItem menuItem) {
    switch (id) {
      case R.id.action_refresh:																							// if they pressed the refresh button
        refreshDISAs();																										// send to the refreshDISAs() function
        break;


      case R.id.action_add:																										// if they pressed the add button
        currentDISA = new DISA();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("title", "Add DISA");
        launchActivity(DISAEditorActivity.class, params);
        break;


      case R.id.action_edit:	// edit the selected disa
        // store the selected disa in a static variable, so the 'edit' intent can access it
        currentDISA = SystemTypes.getInstance().disas.getDISA(position);


        launchActivity(DISAEditorActivity.class);
        break;






        /////////////////////////////////////
       //// SORT METHODS							 ////
      /////////////////////////////////////
      case R.id.action_sort_by_name:
        setSortOrder(0);
        break;


      case R.id.action_sort_by_pin:
        setSortOrder(1);
        break;
    }


    // The base handler runs for every menu ID, including the ones handled above.
    super.executeMenu(id, position, context, menuItem);
  }










  /************************************
   * DIRECT REQUESTS FOR A REFRESH    *
   ************************************/
  public void refreshDISAs() {
    // show a waiting spinner
    busy.showSpinner(true);


    // request a new disas collection
    SystemTypes.getInstance().disas.requestFull(this);
  }






  @Override
  public void prerequisitesMet(boolean success) {
    // load the disas collection
    SystemTypes.getInstance().getObject(SystemTypes.getInstance().disas, this);
  }











  @Override
  public String getDeleteName(int position) {
    DISA disa = SystemTypes.getInstance().disas.getDISA(position);	// fetch the selected disa from the systemtypes collection


    return disa.name;
  }








  @Override
  public void removeMember(int position) {
    DISA disa = SystemTypes.getInstance().disas.getDISA(position);	// fetch the selected disa from the systemtypes collection
    deleteByID("delDISA", "disa", disa.id);
  }






  @Override
  public void memberSuccessfullyDeleted() {
    // deleteIndex is the position recorded when the delete was started.
    SystemTypes.getInstance().disas.delete(deleteIndex);								// delete this disa from the systemtypes collection


    // show a message to the user
    showToast("DISA Successfully Deleted");


    // display the updated list
    requestSucceeded(SystemTypes.getInstance().disas);
  }
}
