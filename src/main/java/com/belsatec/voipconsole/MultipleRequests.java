/*
 * Runs a queue of request tasks one at a time, starting the next only after the previous response
 * reports success, and reports progress and outcome to an optional activity. Callers build the
 * queue with getSaveTask, can link a task to an object with addReference so an id returned for
 * that task is written into the object, then call executeSaveTasks. Each response arrives in
 * taskSucceeded, which either advances saveTaskIndex and starts the next task or ends the batch by
 * clearing the queue. Any error status or unreadable reply also clears the queue and shows the
 * message. Failures go to the activity, or are collected in failures when there is none.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipleRequests implements ResponseReceiver {

	/**
	 * Ordered queue. It is cleared when a batch finishes, fails or is cancelled, so calling
	 * executeSaveTasks again without adding tasks does nothing.
	 */
	private final ArrayList<RequestTask> saveTasks = new ArrayList<>();
	/**
	 * Position of the task whose response is awaited; taskSucceeded uses it to pick the next task.
	 */
	private int saveTaskIndex = 0;
	private RestarterActivity activity = null;
	/**
	 * Set by continueSpinner and applies to one batch: the final success leaves the spinner up,
	 * then the flag resets.
	 */
	private boolean leaveSpinnerGoing = false;
	/**
	 * Objects that receive the id found under refKey in the matching task's successful response.
	 */
	private final HashMap<RequestTask, ObjectBase> references = new HashMap<>();
	private String refKey = "id";
	
	public ArrayList<Failure> failures = new ArrayList<>();
	public int requestCode = 0;
	public Object requestData = null;
	
	public MultipleRequests() {
		
	}
	
	public MultipleRequests(RestarterActivity activity) {
		this.activity = activity;
	}
	
	public void addReference(RequestTask task, ObjectBase object) {
		references.put(task, object);
	}

	/**
	 * Passing clear as true starts a new batch, dropping queued tasks and their references first.
	 * The returned task can then be passed to addReference.
	 */
	public RequestTask getSaveTask(String name, boolean clear, ObjectBase object) {
		if (clear) {
			saveTasks.clear();
			references.clear();
		}
		RequestTask task = new RequestTask(this, name, object);
		task.entity = object;
		saveTasks.add(task);
		
		return task;
	}
	
	public void executeSaveTasks() {
		executeSaveTasks(0, null);
	}
	
	/**
	 * The request code and data are stored for later reading. With an empty queue nothing runs and
	 * no spinner is shown; otherwise the spinner is sized to the task count.
	 */
	public void executeSaveTasks(int requestCode, Object requestData) {
		this.requestCode = requestCode;
		this.requestData = requestData;
		
		if (saveTasks.size() > 0) {
			if (activity != null) {
				activity.busy.showSpinner(saveTasks.size(), true);
			}
			saveTaskIndex = 0;
			// Only the first task is started here; each later one is started from taskSucceeded.
			saveTasks.get(0).execute();
		}
	}
	
	public int size() {
		return saveTasks.size();
	}
	
	// ResponseReceiver Implementation
	
	@Override
	public void taskSucceeded(JSONObject json, RequestTask task, String text, ObjectBase entity) {
		// A null JSON means no parseable reply, so the batch is abandoned and the raw returned
		// string is shown.
		if (json == null) {
			if (activity != null) {
				activity.busy.showSpinner(false);
			}
			saveTasks.clear();
			displayErrorMessage(task.getReturnedString(), "Save", true);
		} else {
			try {
				String status = json.getString("status");
				if (status.equals("success")) {
					ObjectBase refEntity = references.get(task);
					if (refEntity != null) {
						// Set the continuing Object's ID for new Object creations
						try {
							// With refKey "id" and a response {"status":"success","id":42},
							// refEntity.id becomes 42. A missing key is only logged and the chain
							// continues.
							refEntity.id = json.getInt(refKey);
						} catch (Exception e) {
							Msg.print("Error Setting Object ID: %0", e.getMessage());
						}
					}
					
					// With three tasks, responses at index 0 and 1 start tasks 1 and 2. The
					// response at index 2 falls through to the code that ends the batch.
					if (saveTaskIndex < saveTasks.size() - 1) {
						if (activity != null) {
							activity.busy.incrementSpinnerCount();
							activity.singleTaskSuccess(json, saveTasks.get(saveTaskIndex), false);
						}
						// The pre-increment makes the index name the running task before its
						// response arrives. The return skips the activity callback at the end, so
						// activity.taskSucceeded only hears the last or the failing response.
						saveTasks.get(++saveTaskIndex).execute();
						return;
					}
					if (activity != null) {
						activity.singleTaskSuccess(json, saveTasks.get(saveTaskIndex), true);
						activity.saveSucceeded(json);
						if (!leaveSpinnerGoing) {
							activity.busy.showSpinner(false);
						}
						leaveSpinnerGoing = false;
					}
					// updateID receives only the last task's response.
					saveTasks.clear();
					if (entity != null) {
						entity.updateID(json);
					}
				} else {
					if (activity != null) {
						activity.busy.showSpinner(false);
					}
					saveTasks.clear();
					// Underscores become spaces before display, so a status of "bad_value" is
					// shown as "bad value".
					status = status.replace("_", " ");
					displayErrorMessage(status, "Save", true);
				}
			} catch (JSONException e) {
				// A response without a status ends the batch and shows the returned text.
				if (activity != null) {
					activity.busy.showSpinner(false);
				}
				saveTasks.clear();
				displayErrorMessage(task.getReturnedString(), "Save", true);
			}
		}
		
		if (activity != null) {
			activity.taskSucceeded(json, task, text, entity);
		}
	}

	public class Failure {
		RequestTask task;
		String rawResult;
		boolean timedOut;
		
		public Failure(RequestTask task, String rawResult, boolean timedOut) {
			this.task = task;
			this.rawResult = rawResult;
			this.timedOut = timedOut;
		}
	}
	
	/**
	 * With an activity the failure is only forwarded and nothing is recorded in failures.
	 */
	@Override
	public void taskFailed(RequestTask task, String rawResult, boolean timedOut) {
		if (activity != null) {
			activity.taskFailed(task, rawResult, timedOut);
		} else {
			failures.add(new Failure(task, rawResult, timedOut));
		}
	}
	
	private void displayErrorMessage(String message, String caption, boolean dim) {
		// The spinner is killed even when there is no activity to show the message.
		WaitSpinnerController.killSpinner();		
		if (activity != null) {
			activity.displayErrorMessage(message, caption, dim);
		}
	}
	
	// End ResponseReceiver Implementation
	
	//  - Support Functions -
	
	public void remove(int index) {
		saveTasks.remove(index);
	}
	
	/**
	 * Exceptions from cancel are ignored so every queued task gets a cancel attempt before the
	 * queue is emptied.
	 */
	public void cancelAll() {
		for (int i = 0; i < saveTasks.size(); i++) {
			try {
				saveTasks.get(i).cancel();
			} catch (Exception e) {
			}
		}
		saveTasks.clear();
	}
	
	public void continueSpinner() {
		leaveSpinnerGoing = true;
	}
	
	public void setRefKey(String key) {
		refKey = key;
	}
}
