/*
 * Lists packages on a read-only screen. On first creation it dims the screen with a spinner,
 * starts loading the package and route collections, and requests the package collection from
 * SystemTypes. When that arrives, requestSucceeded sorts it and turns each package into a row of
 * name and id. Adding or editing pushes a Package onto the shared static stack and launches
 * PackageEditorActivity, which reads the top of that stack. A menu toggle shows or hides the
 * read-only warning views and stores the choice under the NoPackageWarning preference.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PackageActivity extends ViewActivity implements PrerequisitesListener {

	private TextView warning1, header;
	private View warning2;
	/**
	 * Mirrors the NoPackageWarning preference; true hides both warning views and flips the menu
	 * item title to offer showing them again.
	 */
	private boolean warningRemoved;
	
	/**
	 * Carries the package being viewed or added to the editor screens; executeMenu pushes onto it
	 * before launching PackageEditorActivity, and PackageEditorFragment reads it with peek.
	 */
	public static GenericStack<Package> stack = new GenericStack<Package>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a restart pending, setup stops here and none of the views, adapters or requests
		// below are created.
		if (RestarterActivity.restart)
			return;
		
		setContentView(R.layout.activity_package);
		collection = SystemTypes.getInstance().packages;		
		elementType = 32;
		warning1 = (TextView)findViewById(R.id.textWarning1);
		warning2 = findViewById(R.id.textWarning2);
		header = (TextView)findViewById(R.id.textHeader);
		header.setBackgroundColor(Values.backgroundColor);
		// Read before updateWarning so the views start in the stored state; the default of false
		// shows the warnings.
		warningRemoved = PreferenceManager.getDefaultSharedPreferences(OS.appContext).getBoolean("NoPackageWarning", false);
		updateWarning();		
				
		menuID = R.menu.packages;
		errorName = "Package";		
		createListView(R.id.listPackage);
		setTitle("Packages");
		
		// A null bundle means a fresh start, so data is fetched; on recreation the rows are
		// rebuilt from the package collection SystemTypes already holds.
		if (savedInstanceState == null) {
			busy.showSpinnerWithDim(true, 0.0f);
			// No listener is given here, and the package collection is requested directly on the
			// next line instead of from prerequisitesMet.
			executePrerequisites(null, false);				
			SystemTypes.getInstance().getObject(SystemTypes.getInstance().packages, this);
		} else
			requestSucceeded(SystemTypes.getInstance().packages);			
	}
	
	/**
	 * Both warning views always share one visibility; GONE also releases their layout space.
	 */
	private void updateWarning() {
		if (warningRemoved) {
			warning1.setVisibility(TextView.GONE);
			warning2.setVisibility(TextView.GONE);
		} else {
			warning1.setVisibility(TextView.VISIBLE);
			warning2.setVisibility(TextView.VISIBLE);
		} 
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (menu != null) {
	        // Expects the packages menu to contain action_remove_warning; the title offers the
	        // opposite of the current state.
	        MenuItem item = menu.findItem(R.id.action_remove_warning);
	        if (warningRemoved)
	        	item.setTitle("Show Read-Only Warning");
	        else
	        	item.setTitle("Remove Read-Only Warning");	        
	    }
	    return super.onMenuOpened(featureId, menu);
	}

	@Override
	public BaseAdapter createAdapter(int resource) {
		return new ItemListAdapter(this, list);
	}
	
	/**
	 * Static so other screens can start the same load; each clear(forceRefresh) result is queued
	 * and the task runs them, then reports to listener. Routes are included because the editor
	 * fragment looks up route names for each package.
	 */
	public static void executePrerequisites(PrerequisitesListener listener, boolean forceRefresh) {
	    // initialize the AsyncTask which is reading the system tables used for this page
		PrerequisitesTask prerequisitesTask = new PrerequisitesTask(listener);
		prerequisitesTask.add(SystemTypes.getInstance().packages.clear(forceRefresh));
		prerequisitesTask.add(SystemTypes.getInstance().routes.clear(forceRefresh));		
		prerequisitesTask.execute();
	}
	
	@Override	
	public void requestSucceeded(CollectionBase collection) {
		super.requestSucceeded(collection);
		// Sorting before building rows keeps row i matched to getPackage(i), which the edit action
		// and findOrphans rely on.
		SystemTypes.getInstance().packages.sort();
		
		for (int i = 0; i < SystemTypes.getInstance().packages.size(); i++) {					
			Package pkg = SystemTypes.getInstance().packages.getPackage(i);
			ArrayList<String> line = new ArrayList<String>();			
			line.add(pkg.name);
			line.add(Integer.toString(pkg.id));
			list.add(line);				
		}		
				
		// Hides whichever spinner onCreate or refreshPackages showed once the rows are in place.
		listAdapter.notifyDataSetChanged();
		busy.showSpinner(false);
	}
	
	@Override
	public void executeMenu(int id, int listItemIndex, boolean contextMenuClick, MenuItem contextMenuItem) {
		switch (id) {
    		case R.id.action_add:
    			stack.push(new Package());
    			HashMap<String, String> params = new HashMap<String, String>();
    			params.put("title", "Add Package");		
    			launchActivity(PackageEditorActivity.class, params);
    			break;
    			    		
    		case R.id.action_edit:
    			// listItemIndex picks the right package only because the rows were built in the
    			// collection's sorted order.
    			stack.push(SystemTypes.getInstance().packages.getPackage(listItemIndex));
    			launchActivity(PackageEditorActivity.class);
    			break;    		
    		    		
    		case R.id.action_sort_by_name:
    			// 0 sorts by name and 1 by id, matching the two menu cases.
    			setSortOrder(0);
    			break; 
    			
    		case R.id.action_sort_by_id:
    			setSortOrder(1);
    			break;       		
    
    		case R.id.action_refresh:
    			refreshPackages();
    			break;
    		
    		case R.id.action_remove_warning:    			
    			// commit writes synchronously, so the stored flag matches the screen before
    			// updateWarning runs.
    			warningRemoved = !warningRemoved;    			
    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit();
    			editor.putBoolean("NoPackageWarning", warningRemoved);
    			editor.commit();
    			updateWarning();
    			break;
	    }
		// Every id, matched above or not, is also passed on to the base class.
		super.executeMenu(id, listItemIndex, contextMenuClick, contextMenuItem);
	}
	
	public void refreshPackages() {
		busy.showSpinner(true);        		
		// Forces a reload of packages and routes with this activity as listener, so
		// prerequisitesMet then requests the package list.
		executePrerequisites(this, true);
	}
		
	@Override
	public void prerequisitesMet(boolean success) {		
		// The success flag is ignored; the package collection is requested either way and
		// requestSucceeded rebuilds the rows.
		SystemTypes.getInstance().getObject(SystemTypes.getInstance().packages, this);
	}
	
	@Override
	public void findOrphans() {
		Package pkg;
		for (int j = 0; j < SystemTypes.getInstance().packages.size(); j++) { 			
 			pkg = SystemTypes.getInstance().packages.getPackage(j);
 			if (!passParamsBool(pkg.name, "Package", "package", pkg.id))
 	 			setGray(j, true);
		}
		listAdapter.notifyDataSetChanged();
	}
}
