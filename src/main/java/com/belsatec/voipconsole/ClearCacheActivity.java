/*
 * Shows how much storage each of four recording and message folders under the app's files
 * directory uses, and lets the user delete one folder or all of them. fillList rebuilds the rows
 * in newList by calling readFiles once per folder. readFiles adds file sizes to a per-folder total
 * and to the shared grandTotal. fillList then copies newList into list and refreshes the adapter.
 * executeMenu asks for confirmation, deletes through removeType and deleteDirectory, and calls
 * fillList again so the shown totals follow the deletion.
 */
package com.belsatec.voipconsole;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class ClearCacheActivity extends ViewActivity{

	/**
	 * Running byte count across all folders; fillList zeroes it before each rebuild so repeated
	 * refreshes don't accumulate.
	 */
	long grandTotal = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	    if (RestarterActivity.restart)
	    	return;
	    
	    setContentView(R.layout.activity_clear_cache);
		createListView(R.id.listCaches);
	    
		menuID = R.menu.cache_management;
		setTitle("Cache Management");

		fillList();

	}
	
	void fillList()
	{
		grandTotal = 0;
		busy.showSpinner(true);
		
		newList.clear();

		readFiles("Call Recordings", "Call Recordings");
		readFiles("Voicemail Messages", "Voicemail Messages");
		readFiles("Conference Recordings", "Conference Recordings");
		readFiles("User Recordings", "User Recordings");
		
        // The total row has only two entries and the hint row has an empty fourth entry, so
        // executeMenu's clear action ignores taps on both.
        ArrayList<String> totalRow = new ArrayList<String>();
        totalRow.add("Grand Total Used = " + getMB(grandTotal));
        totalRow.add("");
		newList.add(totalRow);

        ArrayList<String> hintRow = new ArrayList<String>();
        hintRow.add("");
        hintRow.add("");
        hintRow.add("Tap on one of the above to clear its cache");
        hintRow.add("");
        hintRow.add("");
		newList.add(hintRow);

        list.clear();
        list.addAll(newList);
        listAdapter.notifyDataSetChanged();
		busy.showSpinner(false);
	}

	void readFiles(String folder, String description)
	{

		String baseDir = getFilesDir().getAbsolutePath();
		File dir = new File(baseDir + File.separator + folder);
		int count = 0;
		long total = 0;

		// listFiles returns null when the folder doesn't exist or can't be read; the null check
		// below then yields a row with "0 Files" and zero size.
		File[] files = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				return true;
			}
		});
		
		if (files != null)
		{
			for (int i=0; i < files.length; i++)
			{
				// A subfolder contributes its direct entries, counted through getFolder, rather
				// than counting as one file.
				if (files[i].isDirectory())
				{
					CacheResults cr = getFolder(files[i].getPath());
					count += cr.files;
					total += cr.total;
					grandTotal += cr.total;
				}
				else
				{
					count++;
					total = total + files[i].length();
					grandTotal += files[i].length();
				}
			}
		}
		
        // Row layout read by the adapter and by executeMenu: description, file count text, size in
        // MB, folder name under the files directory, and an empty trailing entry.
        ArrayList<String> row = new ArrayList<String>();
        row.add(description);
        if (count == 1)
        	row.add("1 File");
        else
        	row.add(count + " Files");
        row.add(getMB(total));
        row.add(folder);
        row.add("");
		newList.add(row);
	}

	/**
	 * Counts the direct entries of path and sums their lengths without descending any further.
	 */
	CacheResults getFolder(String path)
	{
		File dir = new File(path);
		File[] files = dir.listFiles(new FileFilter() {

		@Override
		public boolean accept(File file) {
			return true;
		}
	});
	
		long total = 0;
		for (int i=0; i < files.length; i++)
		{
			total = total + files[i].length();
		}
		
		return new CacheResults(files.length, total);
	}
	
	@Override
	public BaseAdapter createAdapter(int rowLayout) {
		return new CacheAdapter( this, list);
	}	

	String getMB(long num)
	{
		double dNum = (double) num;
		
		// 1048576 is 1024 × 1024 bytes, so for example 3145728 bytes divides to 3.0 before being
		// formatted to 2 places.
		return Msg.formatPlaces("%0", 2, (dNum / 1048576)) + " MB";
	}
	
	@Override
	public void executeMenu(int which, int pos, boolean isContext, MenuItem item) {
		super.executeMenu(which, pos, isContext, item);

		switch (which)
		{
		case R.id.action_clear_all:
			
			dialog = Alerts.question("Erase all cache files?", "Clear All Cache", this, true, "Yes", null, "No", null, "", null);
	    	dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					removeType("Call Recordings");
					removeType("Voicemail Messages");
					removeType("Conference Recordings");
					removeType("User Recordings");
					fillList();
				}
			});
			
			break;
			
		case R.id.action_edit:
			
			// Index 3 holds the folder name; rows without one are the total and hint rows, which
			// have nothing to clear.
			if (list.get(pos).size() < 4 || list.get(pos).get(3).length() == 0)
				break;
			final String desc = list.get(pos).get(0);
			final String path = list.get(pos).get(3);
			
			dialog = Alerts.question("Erase all  " + desc + "?", "Clear " + desc, this, true, "Yes", null, "No", null, "", null);
	    	dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					removeType(path);
					fillList();
				}
			});
			break;
			
		}
	}
	
	private void removeType(String type)
	{
		String baseDir = getFilesDir().getAbsolutePath();
		File dir = new File(baseDir + File.separator + type);

		deleteDirectory(dir);
	}
	
	/**
	 * Deletes files and nested folders depth first, since File.delete only removes an empty
	 * folder, then returns whether the folder itself was removed.
	 */
	public boolean deleteDirectory(File dir) {
	    if( dir.exists() ) {
	      File[] files = dir.listFiles();
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    return( dir.delete() );
	  }
	
}
