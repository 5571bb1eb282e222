/*
 * Lists the WAV files and subfolders of the recording directory, plays a file when its row is
 * tapped, and offers rename, re-record, record and delete through the menus. fillList turns a
 * directory listing into two-column rows of name and item count, and an empty count marks a file.
 * The context menu, the adapter's colors and the rename dialog all rely on that marker. Rename,
 * delete and counting resolve names against currentPath, while playback resolves them against
 * Recording.getWAVPath(). The static getFolders and fillRecordingPreferences let other screens
 * list the same files.
 */
package com.belsatec.voipconsole;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v4.app.ActivityCompat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PickFolderActivity extends ViewActivity{
						
	/**
	 * Set to the recording directory in onCreate; rename, delete and folder counts build their
	 * paths from it.
	 */
	public String currentPath = "";
	private IgnoreCaseSorter sorter = new IgnoreCaseSorter();
	private TextView textRecording = null;
	private EditText editFilename = null;
	/**
	 * Holds the name being renamed between opening the rename dialog and pressing OK.
	 */
	private String oldName = "";
	private AlertDialog exitDialog = null;
	
	private AudioRecorder recorder = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		if (RestarterActivity.restart) return;
		
		setContentView(R.layout.activity_pick_folder);
		
		errorName = "Pick Folder";
		menuID = R.menu.pick_folder_activity;
		contextMenuID = R.menu.pick_folder_context;
				
		currentPath = Recording.getWAVPath();
		
		createListView(R.id.listFolders);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					
				playWAV(position);
			}
		});
		
		setTitle("WAV Folder");
		
		textRecording = (TextView) findViewById(R.id.textFolderRecording);
		
		fillList();
	}	
				
	 @Override
	 public void onClick(DialogInterface dialog, int which) {
			
		 // Only the exit dialog closes the activity; every other dialog goes to the base handler.
		 if (dialog == exitDialog){
				
			 finish();
			 OS.exitAnimation(this);
			 return;
		 }
			
		 super.onClick(dialog, which);
	 }
		
	public BaseAdapter createAdapter(int rowLayout){
		
		return new PickFolderAdapter(this,list);
	}
	
	public int getCount(String folder){
		
		// Counts the folders and WAV files inside one subfolder; a null listing, as when the path
		// is not a readable directory, counts as 0.
		File[] array = getFolders(currentPath, false, folder);
		
		if (array == null) return 0;
		
		return array.length;
	}
	
	public static File[] getFolders(String directory, final boolean filesOnly, String subFolder){
		
		String path = directory;
	
		if (subFolder.length() > 0) path += "/" + subFolder;
	
		File dir = new File(path);
		
		return (dir.listFiles(new FileFilter() {
						// directories unless filesOnly is set, plus all WAV files
			public boolean accept(File pathname){
							
				if (pathname.isDirectory()) return !filesOnly;
								
				String name = pathname.getPath();
				// The extension is the text after the last dot, so "take.WAV" yields "WAV" and
				// matches.
				String extension = name.substring(name.lastIndexOf(".")+1);
			
				return extension.equalsIgnoreCase("wav");
			}
		}));
	}
	
	public int fillList(){
			
		File[] array = getFolders(currentPath,false,"");
		
		if (array != null){

			list.clear();
			ArrayList<String> sorted = new ArrayList<String>();
		
			for (File i : array){
				
				if (i.isDirectory()){
					
					sorted.add(i.getName());
				} else {
					
					// A leading "~" marks files so the second loop can tell them from folders
					// after sorting.
					sorted.add("~" + i.getName());
				}
			}
		
			Collections.sort(sorted,sorter);
	
			for (String i : sorted){
				
				ArrayList<String> a = new ArrayList<String>();
			
				// Files get an empty second column, and folders get the count of their own
				// contents, so each folder costs one more directory listing.
				if (i.startsWith("~")){
			
					a.add(i.substring(1));
					a.add("");
				
				} else {
			
					a.add(i);
					a.add(Integer.toString(getCount(i)));
				}
			
				list.add(a);
			}
				
			listAdapter.notifyDataSetChanged();
		}
		
		// When the listing fails, the old rows stay as they were and 0 is returned.
		if (array != null){
			
			return array.length;
		} else {
			
			return 0;
		}
	}
	
	public void playWAV(int position){
		
		try {
			
			// Any failure while opening or playing is only printed, so a tap on a bad row shows
			// nothing.
			File file = new File(Recording.getWAVPath() + "/" + list.get(position).get(0));
			mediaEngine.playFromURI(Uri.fromFile(file));
					
		}catch (Exception e){
				
			e.printStackTrace();
		}
	}		
	
	@Override
	public void executeMenu(int id, int position, boolean isContext, MenuItem item){		
		
		switch (id){
			
			case R.id.action_play:
				playWAV(position);
				break;
				
			case R.id.action_rename:
				// Playback is stopped before the file can be renamed.
				mediaEngine.killPlayer(true);
				
				final AlertDialog dialog = Alerts.question("", "", this, R.layout.popup_rename, true, "OK", null, "Cancel", null, "", null);
			
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
				
					@Override
					public void onClick(View v){
						
						String newName = editFilename.getText().toString();
						
						// ".wav" is appended only when missing, ignoring case: "take2" becomes
						// "take2.wav", while "take2.WAV" stays as it is.
						if (newName.toLowerCase().endsWith(".wav") == false){
							
							newName += ".wav";
						}
						
						File old = new File(currentPath + "/" + oldName);
						File temp = new File(currentPath + "/~~~" + oldName + "~~~");
						File latest = new File(currentPath + "/" + newName);
						
						// Refuses to overwrite a different existing file, but allows a change of
						// case only, such as "a.wav" to "A.wav".
						if (latest.exists() && !newName.equalsIgnoreCase(oldName)){
							
							showToast("A File Named \"" + newName + "\" Already Exists");
							return;
						}
						
						// The rename goes through a temporary name, and if the second step fails
						// the file is moved back to its old name. If the first step fails, nothing
						// changes and no message is shown.
						if (old.renameTo(temp) && !temp.renameTo(latest)){
							
							temp.renameTo(old);
							showToast("Unable to Rename File \"" + oldName + "\"");
						}
													
						OS.hideKeyboard(editFilename);		
						fillList();
						dialog.dismiss();
					}
				});

				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v){
						
						OS.hideKeyboard(editFilename);
						dialog.dismiss();
					}
				});
				
				editFilename = (EditText) dialog.findViewById(R.id.editSingle);
				
				oldName = list.get(position).get(0);
				// The last four characters, the ".wav" extension, are cut for editing; only file
				// rows reach here, since folders get no context menu.
				editFilename.setText(oldName.substring(0, oldName.length() - 4).trim());
				editFilename.selectAll();
				OS.showKeyboard(false);
			
				break;
			
			case R.id.action_rerecord:
				mediaEngine.killPlayer(true);
				HashMap<String,String> params = new HashMap<String,String>();
				// RecordingPopup receives the chosen file's name under the key "filename".
				params.put("filename", list.get(position).get(0));
				launchActivity(RecordingPopup.class,params);				
				break;			
				
			case R.id.action_record:
				mediaEngine.killPlayer(true);
				
				// Request code 2 is answered in onRequestPermissionsResult, which opens
				// RecordingPopup on grant; returning here skips the base menu handler.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
					
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);	
					return;
					
				} else {
				
					launchActivity(RecordingPopup.class);
				}				
				break;
				
			case R.id.action_accept:
			case R.id.action_cancel:
				mediaEngine.killPlayer(true);
				finish();
				OS.exitAnimation(this);
				break;							
		}
		
		// Every path except a pending permission request also reaches the base handler.
		super.executeMenu(id, position, isContext, item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
				
		switch (requestCode){
			
			case 2:
				
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
					
					launchActivity(RecordingPopup.class);	
					
				} else {
											
					Alerts.ok("Without permission to access Storage, you will be unable to record WAV files. If you have permanently denied this permission, you'll need to manually grant it from the App section of your device.", "Record a File", this);
				}
				break;
				
			// Code 5 refills the list on grant; on denial the activity finishes when the alert's
			// button is pressed.
			case 5:
				
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

					fillList();
					
				} else {
					
					Alerts.ok("Without permission to access Storage, you cannot read or write WAV files. If you have permanently denied this permission, you'll need to manually grant it from the App section of your device.", "Record a File", this, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {

							finish();
						}
					});
				}
				break;
		}		
	}
			
	@Override
	protected void saveChanges(){
		
		fillList();
	}
	
	public static void fillRecordingPreferences(ListPreference preference, String directory, String currentValue, String... extras){
		
		File[] array = getFolders(directory,true,"");
		
		// Slots are one "<None>" entry, then the extras, then the WAV files: with 2 extras and 3
		// files the array has 6 entries, extras at 1–2 and files at 3–5. Folders are left out
		// because filesOnly is true.
		int number = 1;
		
		if (array != null) number += array.length;		
		
		number += extras.length;
		
		String[] entries = new String[number];			
				
		entries[0] = "<None>";
	
		if (extras.length > 0){
			
			for (int i = 0; i < extras.length; i++) entries[i+1] = extras[i]; 
		}
	
		if (array != null) for (int i = 0; i < array.length; i++) entries[i+1+extras.length] = array[i].getName();			
			
		// Entries and values are the same strings, so the stored value is the shown name.
		preference.setEntries(entries);
		preference.setEntryValues(entries);
		preference.setValue(currentValue);
		preference.setSummary(currentValue);		
	}			
		
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
		// A non-empty second column marks a folder, which gets no context menu.
		if (list.get(info.position).get(1).length() > 0){
				
			return;
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
	}
	
	public String getDeleteName(int memberID){
							
		// Playback is stopped before the file can be deleted.
		mediaEngine.killPlayer(true);
		return list.get(memberID).get(0);
	}
	
	public void removeMember(int memberID){
		
		String name = list.get(memberID).get(0);
		File file = new File(currentPath + "/" + name);
		
		// The list is reloaded only when the delete succeeded.
		if (file.delete()){
			
			showToast("File Successfully Deleted");
			fillList();
			
		} else {
			
			showToast("Unable to Delete File \"" + name + "\"");
		}		
	}
	
	public void record(){
		
		// Toggles recording: an existing recorder is stopped, released and cleared, and the
		// indicator is hidden; otherwise a new recorder is prepared and started, and the indicator
		// is shown.
		if (recorder != null){
			
			recorder.stop();
			recorder.release();
			recorder = null;
			textRecording.setVisibility(View.INVISIBLE);			
		} else {
			
			recorder = AudioRecorder.getInstanse(false);
			recorder.setOutputFile("/storage/emulated/0/jane.wav");
			recorder.prepare();
	        recorder.start();
	        textRecording.setVisibility(View.VISIBLE);				        
		}		
	}
}
