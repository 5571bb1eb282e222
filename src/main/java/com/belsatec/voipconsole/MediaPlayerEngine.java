/*
 * Plays stored call recordings for either an editor fragment or a view activity, and exactly one
 * of those two hosts is set. Recording preferences registered through recordingType start playback
 * on a long press, with the recording name taken from each preference's summary. playRecording
 * first uses bytes already in memory, then a cached mp3 under the app's "User Recordings" folder;
 * failing both, it shows the spinner and asks the recording to load, with this object as the
 * listener. objectRequestSucceeded then caches the loaded bytes and plays them. The speaker
 * setting is kept in default SharedPreferences under "checkSpeakerOn". It picks the loudspeaker or
 * the earpiece stream, and the menu icon reflects both that setting and the playing state.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class MediaPlayerEngine implements ObjectListener {


	/**
	 * When true, playback uses STREAM_MUSIC on the loudspeaker; when false, it uses
	 * STREAM_VOICE_CALL, and on Lollipop and later it takes a proximity wake lock.
	 */
	public boolean speakerOn = false;
	
	private MediaPlayer mediaPlayer = null;
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * The recording that playRecording() acts on; it is set by a long press, by
	 * playRecording(Recording), and also as a side effect of setRecordingText().
	 */
	public Recording recording = null;
	

	
	/**
	 * Saved by setSpeaker so that later state changes, such as playback completing, can refresh
	 * the same menu's icon.
	 */
	public Menu optionMenu = null;
	public boolean playing = false;
	
	private Activity parent = null;
	private EditorFragment fragment = null;
	private ViewActivity view = null;
	
    /**
     * Maps each registered recording preference to the title it had at registration, so
     * setRecordingText can rebuild the title without stacking the suffix.
     */
    private final HashMap<ListPreference, String> recordingFields = new HashMap<ListPreference, String>();
		
	public MediaPlayerEngine(EditorFragment parent_) {
		fragment = parent_;
		parent = parent_.getActivity();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
		speakerOn = prefs.getBoolean("checkSpeakerOn", false);		
		
	}
	
	public MediaPlayerEngine(ViewActivity parent_) {
		view = parent_;
		parent = parent_;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
		speakerOn = prefs.getBoolean("checkSpeakerOn", false);		
		
	}

	
	public void setLongWatcher(ListView listView) {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	            Object item = parent.getAdapter().getItem(position);

                // Only preferences registered through recordingType react; other rows return false
                // so the list handles the long click normally.
                if (recordingFields.containsKey(item)) {
                    ListPreference pref = (ListPreference)item;
                    String recName = pref.getSummary().toString();
                    recording = (Recording) SystemTypes.getInstance().recordings.getObjectByName(recName);
                    if (recording != null) {
                    	playRecording();
                    }
                    return true;
                }

	            return false;
	        }
	    });
		
	}
	
	
	public void recordingType(ListPreference recType) {
		recordingType(recType, null);
	}
	
	
	public void recordingType(ListPreference recType, final RecordingListener caller) {
		recordingFields.put(recType, recType.getTitle().toString()); 

		recType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				// Choosing this entry opens RecordingPopup instead of storing the value; returning
				// false leaves the preference unchanged until the popup result comes back via
				// fragment.recPreference. This branch uses fragment, so it needs the
				// EditorFragment constructor.
				if (newValue.toString().compareTo("<Make New Recording>") == 0) {
					Intent intent = new Intent(fragment.activity.getApplicationContext(), RecordingPopup.class);
					intent.putExtra("filename", "");
					intent.putExtra("checkNames", true);
					fragment.recPreference = (ListPreference)preference;
					fragment.startActivityForResult(intent, 1444);
					OS.enterAnimation(fragment.activity);
					return false;
				} 
				
				setRecordingText(preference, newValue.toString());

				if (fragment != null) {
					fragment.prefHasChanged(preference, newValue);
					fragment.setChangedFlag(preference, newValue.toString());
				}

				if (caller != null) 
					caller.recordingChanged(preference, newValue);
				return true;
			}});

	}
	
	/**
	 * With no recName, the preference's current summary names the recording. For example, a
	 * recording found under that name gives the title "Greeting (Long Press to Play)", while an
	 * unknown name restores the plain "Greeting".
	 */
	public void setRecordingText(Preference pref, String... recName) {
		  
		String title = recordingFields.get(pref);
		String fileName = pref.getSummary().toString();
		if (recName.length > 0) fileName = recName[0];
		
		recording =  (Recording) SystemTypes.getInstance().recordings.getObjectByName(fileName);
		if (recording != null) {
			pref.setTitle(title + " (Long Press to Play)");
		} else {
			pref.setTitle(title);
		}
		
	}
	
	
	protected void fillRecordings(ListPreference recPref, final String id, String ... inWords) {
		
		// A numeric id such as "42" uses the int overload; "abc" throws NumberFormatException, and
		// it, or any exception from the int fill, falls through to the String overload.
		try {
			int recID = Integer.parseInt(id);
			SystemTypes.getInstance().recordings.fillPreference(recPref, recID, inWords);
		} catch (Exception e) {
			SystemTypes.getInstance().recordings.fillPreference(recPref, id, inWords);
		}
		
		this.setRecordingText(recPref);
		
	}
	
	
	public void onOptionsItemSelected(int itemId) {
		
		if (itemId == R.id.action_speaker) {
			
			// While audio plays, the icon shows stop, so the same menu item stops playback and
			// releases the wake lock instead of toggling the speaker.
			if (playing)  
				killPlayer(true);
			else {
				speakerOn = !speakerOn;
				setSpeaker(optionMenu);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
				prefs.edit().putBoolean("checkSpeakerOn", speakerOn).commit();
			}
		}
	}
	
	
	/**
	 * Requires a non-null menu. Playing takes precedence over the speaker state, so the icon is
	 * stop, speaker on or speaker off, in that order.
	 */
	public void setSpeaker(Menu menu) {
		
		optionMenu = menu;
		final MenuItem speakerIcon = menu.findItem(R.id.action_speaker);
		if (speakerIcon != null) {
			if (this.playing)
				speakerIcon.setIcon(R.drawable.stop_button);
			else if (this.speakerOn) 
				speakerIcon.setIcon(R.drawable.speaker_on);
			else
				speakerIcon.setIcon(R.drawable.speaker_off);
		}

	}  
	
	
	
	
	
	
////////////////////////////////////////////////////////////////////
	
	public void playRecording(Recording recording) {
		this.recording = recording;
		playRecording();
	}
	
	@SuppressWarnings("deprecation")
	public void playRecording() {
	
		// Requires recording to be non-null. When its bytes are already in memory, this goes
		// straight to playRecordingInner below.
		if (!recording.hasRecording()) {  
			
			String appPath = parent.getFilesDir().getAbsolutePath();
			File file = new File(appPath + File.separator + "User Recordings" + File.separator + recording.id + ".mp3");
			
			if (!file.exists()) {
	
				this.getBusy().showSpinner(true);
				recording.loadRecording(this);
				return;
	
			} else {
				
				try {

					FileInputStream input = new FileInputStream (appPath + File.separator + "User Recordings" + File.separator + recording.id + ".mp3");
					// The array is sized to the whole file and filled by a single read call.
					recording.assignRecording(new byte[(int) file.length()]);
					try {
						input.read(recording.file.bytes);
					} finally {
						input.close();
					}
					// Plays the cached bytes and returns, so the shared playback path below is
					// skipped. If an exception is thrown here, it is printed and control falls
					// through to playRecordingInner with whatever bytes were assigned.
					playBytes(recording.file.bytes);
					
					if (!speakerOn) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							PowerManager pm = (PowerManager) parent.getSystemService(Context.POWER_SERVICE); 
							// A proximity wake lock turns the screen off while the phone is held
							// to the ear; acquire(5000) lets it lapse on its own after 5 seconds.
							wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, parent.getLocalClassName()); 
							wakeLock.acquire(5000);
						}
					}

					return;
					
				} catch (Exception e) {
					e.printStackTrace();					
				}
				
			}
			
		} 
		
		this.playRecordingInner();
		
		if (!speakerOn) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PowerManager pm = (PowerManager) parent.getSystemService(Context.POWER_SERVICE); 
				wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, parent.getLocalClassName()); 
				wakeLock.acquire(5000);
			}
		}
		
	}
	

	
	private void playRecordingInner() {
		
	    try {
	    	
	    	// Passing false stops any previous player but leaves the wake lock and screen
	    	// orientation alone.
	    	this.killPlayer(false);
	    	mediaPlayer = new MediaPlayer(); 
	    	// Clears playing and restores the speaker icon once the audio ends by itself.
	    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					
					playing = false;
					setSpeaker(optionMenu);
				}
	    	});	    
			
			if (!speakerOn) { 
				
				// The stream type is set before prepare(), because it has no effect once the
				// player is prepared.
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				
			} else {
				
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setVolume(1000, 1000);
				
			}
			
			// The bytes are written to a temp file in the cache dir and handed over as a file
			// descriptor. MediaPlayer.setDataSource(FileDescriptor) lets the caller close the
			// stream as soon as the call returns.
			File temp = File.createTempFile("callRec", "mp3", parent.getCacheDir());
			temp.deleteOnExit();

			FileOutputStream fos = new FileOutputStream(temp);
			fos.write(recording.file.bytes);  
			fos.close(); 
			FileInputStream fis = new FileInputStream(temp);
			try {
				mediaPlayer.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			
			mediaPlayer.prepare();  
			mediaPlayer.start();
			
			// Set only after start() succeeds; any exception above is printed and leaves playing
			// unchanged.
			playing = true;
			setSpeaker(optionMenu);
			
			if (!speakerOn) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PowerManager pm = (PowerManager) parent.getSystemService(Context.POWER_SERVICE); 
				// Reuses a lock already created by playRecording, so repeated calls acquire the
				// same lock object again.
				if ( wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, parent.getLocalClassName()); 
				wakeLock.acquire(5000);
			}
			}
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }  
	    
	}  
	
	
	/**
	 * Follows the same steps as playRecordingInner, but reads directly from a Uri resolved through
	 * the parent context, so no temp file is needed.
	 */
	protected void playFromURI(Uri filepath) {
		
	    try {
	    	
	    	this.killPlayer(false);
	    	mediaPlayer = new MediaPlayer(); 
	    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					
					playing = false;
					setSpeaker(optionMenu);
				}
	    	});	    
			
			if (!speakerOn) { 
				
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				
			} else {
				
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setVolume(1000, 1000);
				
			}
		
			mediaPlayer.setDataSource(parent, filepath);
			
			mediaPlayer.prepare();  
			mediaPlayer.start();
			
			playing = true;
			setSpeaker(optionMenu);
			
			if (!speakerOn) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PowerManager pm = (PowerManager) parent.getSystemService(Context.POWER_SERVICE); 
				if ( wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, parent.getLocalClassName()); 
				wakeLock.acquire(5000);
			}
			}
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }  
	    
	}  
	
	
	/**
	 * Same as playRecordingInner but plays the given bytes instead of the current recording's.
	 */
	protected void playBytes(byte[] bytes) {
		
	    try {
	    	
	    	this.killPlayer(false);
	    	mediaPlayer = new MediaPlayer(); 
	    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					
					playing = false;
					setSpeaker(optionMenu);
				}
	    	});	    
			
			if (!speakerOn) { 
				
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				
			} else {
				
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setVolume(1000, 1000);
				
			}
			
			File temp = File.createTempFile("callRec", "mp3", parent.getCacheDir());
			temp.deleteOnExit();

			FileOutputStream fos = new FileOutputStream(temp);
			fos.write(bytes);  
			fos.close(); 
			FileInputStream fis = new FileInputStream(temp);
			try {
				mediaPlayer.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			
			mediaPlayer.prepare();  
			mediaPlayer.start();
			
			playing = true;
			setSpeaker(optionMenu);
			
			if (!speakerOn) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PowerManager pm = (PowerManager) parent.getSystemService(Context.POWER_SERVICE); 
				if ( wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, parent.getLocalClassName()); 
				wakeLock.acquire(5000);
			}
			}
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }  
	    
	}  
	

	
	/**
	 * Does nothing to the player if none exists. With killWakeLock true, it also drops the wake
	 * lock, ignoring any release error, and lets the screen rotate again.
	 */
	public void killPlayer(boolean killWakeLock) {
		
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			playing = false;
			setSpeaker(optionMenu);
		}
		
		if (killWakeLock) {
			if (wakeLock != null) {
				try {
					wakeLock.release();
				} catch (Exception e) {}
				wakeLock = null;
			}
			parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // allow screen rotate
		}
			
	}
	

	/**
	 * Reloads the speaker setting from shared preferences and repaints the icon to match.
	 */
	protected void refreshSpeaker() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		speakerOn = prefs.getBoolean("checkSpeakerOn", false);
		setSpeaker(optionMenu);
		
	}

	/**
	 * Called back after recording.loadRecording(this) completes. The recording's bytes are saved
	 * as "<id>.mp3" so the next playRecording finds them on disk, and the obj argument is not
	 * used.
	 */
	public void objectRequestSucceeded(ObjectBase obj) {

		this.getBusy().showSpinner(false);
		String appPath = parent.getFilesDir().getAbsolutePath(); 

		File file = new File(appPath + File.separator + "User Recordings");
		if (!file.exists())
			file.mkdir();
			
		file = new File(appPath + File.separator + "User Recordings" + File.separator + recording.id + ".mp3");
		
		try {
	        FileOutputStream out = new FileOutputStream(file);
	        try {
	            out.write(recording.file.bytes);
	            out.flush();
	        } finally {
	            out.close();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		this.playRecordingInner();
		
	}

	public void objectRequestFailed(ObjectBase obj, String message, String requestString) {

		// The cast requires the hosting activity to be an EditorActivity.
		this.getBusy().showSpinner(false);
		((EditorActivity)parent).displayErrorMessage("Can't load Recording", "Play Recording", false);
		
	}
	
	
	/**
	 * Returns the spinner controller of whichever host this engine was built with.
	 */
	private WaitSpinnerController getBusy() {
		
		if (fragment != null) {
			return fragment.busy;
		} else {
			return view.busy;
		}
	}
	
	
	public void showSpeakerIcon(boolean showIcon) {
		
		// Does nothing until setSpeaker has stored a menu.
		if (optionMenu != null) {
			MenuItem speakerIcon = this.optionMenu.findItem(R.id.action_speaker);
			if (speakerIcon != null) speakerIcon.setVisible(showIcon);
		}
	}
	
}
