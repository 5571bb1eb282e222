/*
 * Lists sequences on a screen and drives adding, editing, deleting and usage lookups. The sequence
 * being edited reaches the editor through a static stack. Add and edit push onto it, the editor
 * reads its top, and the save callbacks pop it once the server answers. Loading first runs
 * prerequisites that clear sequences and recordings, then fetches the sequence collection. Each
 * success rebuilds the list rows from the shared collection.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SequenceActivity extends ViewActivity implements PrerequisitesListener {
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Stops here while a restart is under way, before any layout is set.
    if (RestarterActivity.restart) return;

    setContentView(R.layout.activity_item_list);

    collection = SystemTypes.getInstance().sequences;
    // The editor fragment uses the same element type 26 for its finder and write check.
    elementType = 26;
    SystemTypes.getInstance().sequences.setSortOrder(0);

    menuID = R.menu.sequence;
    contextMenuID = R.menu.standard_context;
    errorName = "Sequence";

    createListView(R.id.listServers);

    setTitle("Sequences");

    // A fresh start clears and loads the data. After recreation, the collection already in memory
    // only refills the rows.
    if (savedInstanceState == null)
    {
      busy.showSpinnerWithDim(true, 0.0f);
      // With a null listener no prerequisitesMet callback comes back here, so the collection is
      // requested directly on the next line.
      executePrerequisites(null, false);

      SystemTypes.getInstance().getObject(SystemTypes.getInstance().sequences, this);
    }
    else
    {
      requestSucceeded(SystemTypes.getInstance().sequences);
    }
  }

  /**
   * Every save outcome except a return to the editor pops the sequence pushed by add or edit,
   * which keeps the stack balanced.
   */
  protected void popStack()
  {
    stack.pop();
  }

  //---------------------------------------------------------

  public static GenericStack<Sequence> stack= new GenericStack<>();

  public BaseAdapter createAdapter(int rowLayout)
  {
    return new ItemListAdapter(this, list);
  }


  // save to server
  protected void saveChanges()
  {
    saveChangesStatic(this);
  }

  /**
   * Saves the sequence on top of the stack, passing newPiece true and executing the request at
   * once. It is static so other activities can call it.
   */
  public static void saveChangesStatic(ViewActivity parent)
  {
    Sequence sequence = stack.peek();
    sequence.saveToServer(parent, true, null, true);
  }

  public void findUsages(int position)
  {
    Sequence sequence = SystemTypes.getInstance().sequences.getSequence(position);
    passParams(sequence.name, "Sequence", "seq", sequence.id);
  }

  public boolean isDeleteAllowed(int position)
  {
    Sequence sequence = SystemTypes.getInstance().sequences.getSequence(position);
    return checkIfUsed(position, "Sequence", sequence.name, "Sequence", "seq", sequence.id, "");
  }

  public void findOrphans()
  {
    for (int i = 0; i < SystemTypes.getInstance().sequences.size(); i++)
    {
      Sequence sequence = SystemTypes.getInstance().sequences.getSequence(i);

      if (!passParamsBool(sequence.name, "Sequence", "seq", sequence.id))
        setGray(i, true);
    }

    listAdapter.notifyDataSetChanged();
  }

  /**
   * The server's Sequencing value becomes the id. An id of 0 before the save marks an addition:
   * the sequence joins the collection and the full collection is requested again. An edit only
   * rebuilds the rows from memory.
   */
  public void saveSucceeded(JSONObject theResult)
  {
    String msg = "Saved";
    int orig = stack.peek().id;

    try
    {
      stack.peek().id = theResult.getInt("Sequencing");
      if (orig == 0)
      {
        msg = "Added";
        SystemTypes.getInstance().sequences.addMember(stack.peek());
      }
    }
    catch(JSONException ex)
    {
      ex.printStackTrace();
    }

    showToast("Sequence Successfully " + msg);

    if (orig == 0)
    {
      SystemTypes.getInstance().sequences.requestFull(this);
    }
    else
    {
      requestSucceeded(SystemTypes.getInstance().sequences);
    }

    popStack();
  }

  public void saveFailed(boolean returnToEditor)
  {
    if (returnToEditor)
    {
      // Returning to the editor reopens it and leaves the sequence on the stack for it.
      // Otherwise the collection reloads and the sequence is popped.
      reLaunchEditor(SequenceEditorActivity.class);
    }
    else
    {
      busy.showSpinner(true);

      SystemTypes.getInstance().sequences.requestFull(this);
      popStack();
    }
  }

  /**
   * The shared collection is sorted before the rows are built, so each row position matches
   * getSequence(position). Each row holds the name and an empty second column.
   */
  public void requestSucceeded(CollectionBase collection)
  {
    super.requestSucceeded(collection);
    SystemTypes.getInstance().sequences.sort();

    for (int i = 0; i < SystemTypes.getInstance().sequences.size(); i++)
    {
      Sequence sequence = SystemTypes.getInstance().sequences.getSequence(i);

      ArrayList<String> item = new ArrayList<>();
      item.add(sequence.name);
      item.add("");

      list.add(item);
    }

    listAdapter.notifyDataSetChanged();
    busy.showSpinner(false);
  }

  /**
   * Edit pushes the collection's own Sequence object, so the editor changes that instance
   * directly, while add pushes a new empty one. Every command is then passed to the base class as
   * well.
   */
  public void executeMenu(int command, int position, boolean context, MenuItem item)
  {
    switch (command)
    {
      case R.id.action_refresh:
          refreshSequences();
          break;
      case R.id.action_add:
      case R.id.action_add2:
      {
        stack.push(new Sequence());
        HashMap<String, String> params = new HashMap<>();
        params.put("title", "Add Sequence");
        launchActivity(SequenceEditorActivity.class, params);
      }
      break;
      case R.id.action_edit:
      {
        stack.push(SystemTypes.getInstance().sequences.getSequence(position));
        launchActivity(SequenceEditorActivity.class);
      }
      break;
    }

    super.executeMenu(command, position, context, item);
  }

  /**
   * Refresh clears both collections. When the prerequisites finish, prerequisitesMet requests the
   * sequences again.
   */
  public void refreshSequences()
  {
    busy.showSpinner(true);
    executePrerequisites(this, true);
  }

  public void prerequisitesMet(boolean success)
  {
    SystemTypes.getInstance().getObject(SystemTypes.getInstance().sequences, this);
  }

  // delete
  public String getDeleteName(int index)
  {
    Sequence sequence = SystemTypes.getInstance().sequences.getSequence(index);
    return sequence.name;
  }

  public void removeMember(int index)
  {
    Sequence sequence = SystemTypes.getInstance().sequences.getSequence(index);
    deleteByID("delSequence", "seq", sequence.id);
  }

  /**
   * deleteIndex is the position chosen for deletion; the rows are rebuilt after it is removed.
   */
  public void memberSuccessfullyDeleted()
  {
    SystemTypes.getInstance().sequences.delete(deleteIndex);
    showToast("Sequence Successfully Deleted");
    requestSucceeded(SystemTypes.getInstance().sequences);
  }

  // ---------------------------------------

  public static void executePrerequisites(PrerequisitesListener _parent, boolean refresh)
  {
    PrerequisitesTask task = new PrerequisitesTask(_parent);
    // Recordings are loaded alongside sequences because rec steps show recording names in their
    // summaries. The refresh flag is passed to each clear.
    task.add(SystemTypes.getInstance().sequences.clear(refresh));
    task.add(SystemTypes.getInstance().recordings.clear(refresh));
    task.execute();
  }
}
