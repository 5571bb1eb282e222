/*
 * Activity whose single button toggles between starting and stopping a WAV recording named from a
 * text field. A first press goes through doRecordings, which may suggest a free name or ask before
 * overwriting; record() then starts the recorder and an elapsed-time display. A second press, or
 * Back while recording, runs completeRecording, which stops the recorder, sets the result and
 * closes the screen. The typed name is copied into the static pickedName on every edit.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Records a named WAV file into the recordings folder, and the one button both starts and stops
 * recording. When checkNames is set, it returns RESULT_OK with the final name in the "filename"
 * extra. Otherwise it returns result code Values.SAVECHANGES.
 */
public class RecordingPopup extends RestarterActivity implements DialogInterface.OnClickListener {

	private Button buttonRecord = null;
	private TextView textLabel = null;
	private TextView textTime = null;
	private EditText editName = null;
	private String path = "";
	private String filename = "";
	private String newName = "";
	private AudioRecorder recorder = null;
	/**
	 * Updated on every keystroke and when a name arrives in the intent, so other code can read the
	 * last name without this instance.
	 */
	public static String pickedName = "";
	/**
	 * Cleared when the intent supplies a file name, so an existing file with that name is
	 * overwritten without a prompt.
	 */
	private boolean askReplace = true;
	private CountDownTimer timer = null;
	private boolean checkNames = false;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the inherited restart flag is set, the method returns before any layout or listener
		// is set up.
		if(restart) return;

		if(Values.blackTheme) {
			setContentView(R.layout.popup_recording);
		}
		else {
			setContentView(R.layout.popup_recording_light);
		}
		buttonRecord = (Button) findViewById(R.id.buttonRecord);
		textLabel = (TextView) findViewById(R.id.textRecordLabel);
		textTime = (TextView) findViewById(R.id.textRecordProgress);
		editName = (EditText) findViewById(R.id.textRecordName);
		// The button stays disabled until the name field holds at least one character; the watcher
		// below enables it.
		buttonRecord.setEnabled(false);
		textTime.setTextColor(Values.textColorRed);
		editName.setTextColor(Values.textColor);
		path = Recording.getWAVPath();
		if(!Values.blackTheme) {
			textLabel.setTextColor(Values.textColor);
			textTime.setTextColor(Values.textColor);
		}

		editName.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				buttonRecord.setEnabled(s.toString().length() > 0);
				pickedName = s.toString();
			}
		});

		buttonRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doRecordings("");
			}
		});

		// Intent extras are read only on a fresh start, not when the activity is rebuilt from
		// saved state.
		if(savedInstanceState == null) {
			if(getIntent().hasExtra("filename")) {
				pickedName = getIntent().getStringExtra("filename");
				editName.setText(pickedName);
				askReplace = false;
			}
			else {
				OS.showKeyboard(false);
			}
			checkNames = getIntent().getBooleanExtra("checkNames", false);
		}
		OS.showKeyboard(true);
	}

	// ----------------------------------------------------------------------------------------------------------------
	private void doRecordings(String altName) {
		// A null recorder means nothing is recording, so this press starts a recording; otherwise
		// it stops one. A non-empty altName comes from the name dialog's Yes button and replaces
		// the typed text.
		if(recorder == null) {
			if(altName.length() > 0) {
				newName = altName;
				filename = altName;
				editName.setText(altName);
			}
			else {
				newName = editName.getText().toString();
				filename = newName;
			}
			if(checkNames) {
				newName = getUnusedName(filename);
				// If the name is taken, the user is offered the numbered name. Yes re-enters this
				// method with that name, while No only closes the dialog and nothing is recorded.
				if(newName.equalsIgnoreCase(filename) == false) {
					final AlertDialog dlg = Alerts.question("That name already exists. Is it okay to use \""+newName+"\" instead?", "Create New Recording", this,
						true, "Yes", null, "No", null, "", null);
					// The positive button's own listener dismisses the dialog and then retries
					// with the suggested name.
					dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dlg.dismiss();
							doRecordings(newName);
						}
					});
					return;
				}
			}
			// The file name always carries the extension, the recording name never does
			String baseName = filename;
			// For example, "Intro" gives the file "Intro.wav" and the base name "Intro", while
			// "Intro.WAV" keeps its file name and gives the base name "Intro".
			if(filename.toLowerCase().endsWith(".wav") == false) {
				filename = filename+".wav";
			}
			else {
				baseName = filename.substring(0, filename.length() - 4);
			}

			File target = new File(path+"/"+filename);

			boolean unique = true;
			if(checkNames) {
				// With name checking on, the overwrite prompt is skipped when a recording object
				// with this base name already exists.
				unique = SystemTypes.getInstance().recordings.getObjectByName(baseName) == null;
			}
			if(askReplace && target.exists() && unique) {
				// This activity listens to both buttons, and onClick starts recording only for
				// Yes, so No leaves the screen idle.
				Alerts.question("Overwrite Existing File?", "File Exists", this,
						true, "Yes", this, "No", this, "", null);
			}
			else {
				record();
			}
		}
		else {
			completeRecording();
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	public void completeRecording() {
		recorder.stop();
		recorder.release();
		recorder = null;
		OS.hideKeyboard(editName);
		// With name checking on, the result carries newName, the possibly numbered name the user
		// accepted; otherwise only the SAVECHANGES code is returned.
		if(checkNames) {
			Intent intent = new Intent();
			intent.putExtra("filename", newName);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		else {
			setResult(Values.SAVECHANGES);
		}
		if(timer != null) timer.cancel();
		finish();
		OS.exitAnimation(this);
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Back while recording stops the recording and keeps it instead of leaving it unfinished.
		if(recorder != null) {
			completeRecording();
		}
		else {
			super.onBackPressed();
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	private void record() {
		recorder = AudioRecorder.getInstanse(false);
		recorder.setOutputFile(path+"/"+filename);
		recorder.prepare();
		recorder.start();

		textTime.setTextColor(Values.textColorGreen);
		buttonRecord.setText("Stop");

		final Date startTime = new Date();
		// Counts down 10,000,000 ms (about 2.8 hours), ticking every 200 ms. The label shows the
		// wall-clock time since the start, and onFinish does nothing, so the label stops updating
		// after that span.
		timer = new CountDownTimer(10000000, 200) {
			public void onTick(long millisUntilFinished) {
				Date now = new Date();
				int secs = (int) ((now.getTime() - startTime.getTime()) / 1000);
				int hours = 0, mins = 0;
				// For 3725 seconds, hours becomes 1 and leaves 125, then mins becomes 2 and leaves
				// 5. Adding 100 and dropping the first digit pads each to two places, giving
				// 1:02:05.
				if(secs >= 60*60) {
					hours = secs / 3600;
					secs = secs - hours*3600;
				}
				if(secs >= 60) {
					mins = secs / 60;
					secs = secs - mins*60;
				}
				textTime.setText(Msg.format("Time: %0:%1:%2",
						Integer.toString(hours), Integer.toString(mins+100).substring(1),
						Integer.toString(secs+100).substring(1)));
			}

			public void onFinish() {
			}
		}.start();
	}

	// ----------------------------------------------------------------------------------------------------------------
	public void onClick(DialogInterface dlg, int buttonID) {
		// Only the overwrite prompt's Yes starts recording; any other button does nothing.
		if(buttonID == DialogInterface.BUTTON_POSITIVE) {
			record();
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	private String getUnusedName(String name) {
		// Collects taken names from the files in the WAV folder, skipping directories and
		// stripping .wav, and from every loaded recording's name. A taken name gets the first free
		// suffix from 2 to 9998, so if "Greeting" and "Greeting2" exist the result is "Greeting3".
		// If every suffix is taken, the name comes back unchanged.
		HashMap<String,Boolean> map = new HashMap<String, Boolean>();
		String path = Recording.getWAVPath();
		File[] files = PickFolderActivity.getFolders(path, false, "");
		if(files != null) {
			ArrayList<String> fileNames = new ArrayList<String>();
			for(File file : files) {
				if(file.isDirectory()) continue;
				fileNames.add(file.getName());
			}
			for(int i=0; i < fileNames.size(); i++) {
				map.put(stripWAV(fileNames.get(i)), true);
			}
		}
		for(int i=0; i<SystemTypes.getInstance().recordings.size(); i++) {
			Recording rec = SystemTypes.getInstance().recordings.getRecording(i);
			map.put(rec.name, true);
		}

		if(map.containsKey(name) == true) {
			for(int i=2; i < 9999; i++) {
				String test = name + i;
				if(map.containsKey(test) == false) return test;
			}
		}
		return name;
	}

	// ----------------------------------------------------------------------------------------------------------------
	private String stripWAV(String s) {
		// The extension check ignores case, so "a.WAV" becomes "a".
		if(s.toLowerCase().endsWith(".wav") == true) {
			s = s.substring(0, s.length() - 4);
		}
		return s;
	}
}
