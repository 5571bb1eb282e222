package com.belsatec.voipconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends ViewActivity implements CollectionListener, AccountListener {
	/**
	 * List index of the first row after the "Service Elements" divider; 0 means that section has
	 * not been added yet, which fillRemainder checks before adding it.
	 */
	private int refIndex = 0;
	/**
	 * List size right after addBalanceRow, so it is the index of the first connection row; with
	 * one account and connection rights it is 4 (divider, Balance, Spent Today, connections
	 * divider).
	 */
	private int connectionsIndex = 0;
	/**
	 * Handle of the pending sub-account request, kept so a failed balance request can cancel it.
	 */
	private RequestTask accountTask = null;
	/**
	 * Set once fillRemainder has created the registration rows; refresh clears it so the next load
	 * creates them again.
	 */
	private boolean regFilled = false;
	private Messenger myService = null;
	private boolean isBound = false;
	/**
	 * Created in completeCreation2 but registered only later by a timer; licenseReceiverRegistered
	 * lets onDestroy unregister just when registration was attempted.
	 */
	private LicenseReceiver licenseReceiver = null;
	private boolean licenseReceiverRegistered = false;
	public Drawer drawer = null;
	public MainScreenElements elements = null;
	private final boolean expired = false;
	/**
	 * True while this activity believes SMSService is running; it decides which toasts show and
	 * whether exiting asks about stopping polling.
	 */
	private boolean timerRunning = false;
	/**
	 * Set when the call-account request succeeds; redrawMainScreen only rebuilds connection rows
	 * once this is true and otherwise sets callAccountsSkipped so onRestart redraws later.
	 */
	private boolean callAccountsLoaded = false;
	private boolean callAccountsSkipped = false;
	/**
	 * Set when the activity is launched with an "Incoming SMS" extra, so fillRemainder shows that
	 * message instead of the start page.
	 */
	private boolean startSMS = false;
	/**
	 * exitDialog and pingDialog are compared by identity in onClick to tell which question the
	 * shared handler is answering.
	 */
	private AlertDialog exitDialog = null;
	private AlertDialog pingDialog = null;
	/**
	 * Reseller preference read at creation; it becomes Values.useResellerAPI only when
	 * LicenseReceiver accepts a response.
	 */
	private boolean pendingUseReseller = false;
	/**
	 * Result of accountExtras.initialFill; when true, fillRemainder shows a one-time notice that
	 * some sub-accounts are hidden from the home page.
	 */
	private boolean hiddenConnections = false;
	/**
	 * Skips exactly one balance request in onResume; set before opening the account editor so
	 * returning from it doesn't hit the server at once.
	 */
	private boolean suppressConnect = false;
	/**
	 * True while completeCreation waits for the countries request, so onResume doesn't request the
	 * balance before credentials are ready.
	 */
	private boolean noConnect = false;
	private IBinder service = null;
	/**
	 * When set, its successful load saves its cache and the field is cleared.
	 */
	private CallDetailCollection callListDetails = null;
	private final MyContentObserver contentObserver = new MyContentObserver();
	/**
	 * Tested and set under the activity's lock in readContacts, so overlapping change
	 * notifications start no second ContactsTask while it is true.
	 */
	public boolean updatingContacts = false;
	/**
	 * Counts bad-credential failures with a single account; the second failure shows the longer
	 * setup help, and fillRemainder resets it after a good load.
	 */
	private int badCredCount = 0;
	private boolean firstRun = true;
	private static MainActivity instance = null;
	/**
	 * Version name stored on the previous launch; completeCreation2 compares its numeric tail with
	 * the installed version.
	 */
	private String lastBuild = "";
	public int unheardVoicemails = 0;
	public VoicemailMessageCollection voicemailMessages = null;
	public AllVoicemailUpdater update = null;
	public AllVoicemailUpdater updateCallLog = null;
	/**
	 * Time of the last user-triggered server action; testAPIHit refuses new ones within 27 seconds
	 * of it.
	 */
	public Date lastAPIHit = new Date();
	private int vmIndex = 0;
	/**
	 * True from onCreate until the phonebook has loaded; onResume leaves voicemail counts alone
	 * meanwhile.
	 */
	private boolean syncingVM = false;
	/**
	 * Static hand-off read by RegisteredActivity after showDetails starts it.
	 */
	public static RegistrationStatus currentRegistration;
	private ServiceConnection myConnection = null;

	/**
	 * Observer for the contacts provider; with a null Handler its onChange is delivered on a
	 * binder thread rather than the main thread.
	 */
	private class MyContentObserver extends ContentObserver {
	    public MyContentObserver() {
	        super(null);
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	    	// Both checks keep a change notification from touching data after onDestroy has
	    	// cleared SystemTypes or before the app context exists.
	    	if (SystemTypes.hasInstance() && OS.appContext != null) {
	    		MainActivity.getInstance().readContacts();
		        super.onChange(selfChange);
	    	}
	    }
	}

	/**
	 * Called from onServiceConnected: wraps the binder in a Messenger and sends one message whose
	 * Bundle carries Values.vrr under "key"; a failed send is only printed.
	 */
	private void sendKey() {
		if (service != null) {
			myService = new Messenger(service);
			isBound = true;
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("key", Values.vrr);
			msg.setData(bundle);
			try {
				myService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Without READ_CONTACTS nothing is registered; otherwise the observer watches the phone-number
	 * URI including descendant URIs, and an initial read runs at once.
	 */
	public void setupContacts() {
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			ContentResolver cr = getApplicationContext().getContentResolver();
			cr.registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contentObserver);
			readContacts();
		}
	}

	/**
	 * Runs only when at least one mailbox is selected for sync; the message collection is reused
	 * and emptied, and the updater is created once and stays bound to it, so later calls share the
	 * same objects.
	 */
	public void updateVMCount() {
		if (SystemTypes.getInstance().vmSyncsComb.anySelected()) {
			if (voicemailMessages == null) {
				voicemailMessages = new VoicemailMessageCollection("");
			} else {
				voicemailMessages.clear();
			}
			if (update == null) {
				update = new AllVoicemailUpdater(voicemailMessages, false);
			}
			updateVM(new CollectionListener() {
				public void requestSucceeded(CollectionBase results) {
					countUnheard();
				}

				public void requestFailed(CollectionBase results, String failure, String description) {
				}
			});
		}	
	}
	
	/**
	 * Counts messages whose listened flag is false, e.g. 3 of 7 unheard gives 3 and the icon with
	 * a 3, then refreshes the menu icon.
	 */
	public void countUnheard() {
		unheardVoicemails = 0;
		for (int i = 0;i < voicemailMessages.size();i++) {
			if (voicemailMessages.getVoicemailMessage(i).listened == false) {
				unheardVoicemails++;
			}
		}
		updateVMIcon();
	}
	
	/**
	 * Needs update to exist, which updateVMCount ensures; only successes are forwarded to the
	 * caller's listener and failures are dropped.
	 */
	public void updateVM(final CollectionListener listener) {
		update.setListener(new CollectionListener() {
			public void requestSucceeded(CollectionBase results) {
				if (listener != null) {
					listener.requestSucceeded(results);
				}
			}

			public void requestFailed(CollectionBase results, String failure,
					String description) {
			}
		});
	}

	/**
	 * Counts 0 to 9 each get their own icon and anything larger, such as 12, gets the "9plus"
	 * icon; optionsMenu must already exist, so this can only run after onCreateOptionsMenu.
	 */
	public void updateVMIcon() {
		int iconID = R.drawable.voicemail_icon;
		switch (unheardVoicemails) {
		case 0 :
			iconID = R.drawable.voicemail_icon;
			break;
		case 1 :
			iconID = R.drawable.voicemail_icon1;
			break;
		case 2 :
			iconID = R.drawable.voicemail_icon2;
			break;
		case 3 :
			iconID = R.drawable.voicemail_icon3;
			break;
		case 4 :
			iconID = R.drawable.voicemail_icon4;
			break;
		case 5 :
			iconID = R.drawable.voicemail_icon5;
			break;
		case 6 :
			iconID = R.drawable.voicemail_icon6;
			break;
		case 7 :
			iconID = R.drawable.voicemail_icon7;
			break;
		case 8 :
			iconID = R.drawable.voicemail_icon8;
			break;
		case 9 :
			iconID = R.drawable.voicemail_icon9;
			break;
		default :
			iconID = R.drawable.voicemail_icon9plus;
		}
		optionsMenu.findItem(R.id.voicemail_list).setIcon(iconID);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Msg.print("onCreate");
		// instance and the application context are set first because readContacts, readCredentials
		// and the receivers reach them statically.
		instance = this;
		syncingVM = true;
		OS.setAppContext(getApplicationContext());
		// Blanking the in-memory credentials makes readCredentials see the stored ones as
		// different and call openAccount.
		Credentials.username = "";
		Credentials.password = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		lastBuild = prefs.getString("lastBuild","");
		// Each default is written only when its key is missing, so values the user has chosen
		// survive every launch.
		if (!prefs.contains("listSMSStyle")) {
			prefs.edit().putString("listSMSStyle", "1").commit();
		}
		if (!prefs.contains("listOptionsTransitions")) {
			prefs.edit().putString("listOptionsTransitions", "1").commit();
		}
		if (!prefs.contains("listSMSBoostInterval")) {
			prefs.edit().putString("listSMSBoostInterval", "10").commit();
		}
		if (!prefs.contains("listSMSBoostLength")) {
			prefs.edit().putString("listSMSBoostLength", "5").commit();
		}
		if (!prefs.contains("checkShowInMenu")) {
			prefs.edit().putBoolean("checkShowInMenu", true).commit();
		}
		if (!prefs.contains("checkShowRecordings")) {
			prefs.edit().putBoolean("checkShowRecordings", true).commit();
		}
		if (!prefs.contains("checkOptionsShowRecIcon")) {
			prefs.edit().putBoolean("checkOptionsShowRecIcon", true).commit();
		}
		if (!prefs.contains("listSMSPopupBackground")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("listSMSPopupBackground", "Orange");
			editor.putString("listSMSPopupTextColor", "Black");
			editor.putString("listSMSPopupContactColor", "Dark Blue");
			editor.putString("listSMSPopupDateColor", "Dark Red");
			editor.putString("listSMSPopupArrowColor", "Black");
			editor.putString("listSMSPopupTextSize", "22");
			editor.putString("listSMSPopupContactSize", "22");
			editor.putString("listSMSPopupDateSize", "16");
			editor.putString("textSMSPopupNumber","416.555.1212");
			editor.commit();
		}
		// On a fresh install both account keys become "Primary"; when only smsAccount is missing
		// it follows the existing current account.
		if (!prefs.contains("currentAccount")) {
			prefs.edit().putString("currentAccount", "Primary").commit();
			if (!prefs.contains("smsAccount")) {
				prefs.edit().putString("smsAccount", "Primary").commit();
			}
		} else {
			if (!prefs.contains("smsAccount")) {
				prefs.edit().putString("smsAccount", prefs.getString("currentAccount", "Primary")).commit();
			}
		}
		if (!prefs.contains("listSMSPopupArrangement")) {
			prefs.edit().putString("listSMSPopupArrangement", "0").commit();
		}
		if (!prefs.contains("checkSMSPopupLock")) {
			prefs.edit().putBoolean("checkSMSPopupLock", true).commit();
		}

		if (!prefs.contains("listSMSCharacters")) {
			prefs.edit().putString("listSMSCharacters", "160").commit();
		}
		if (!prefs.contains("listSMSOutput")) {
			prefs.edit().putString("listSMSOutput", "1").commit();
		}
		if (!prefs.contains("listSMSPaging")) {
			prefs.edit().putString("listSMSPaging", "3").commit();
		}
		if (!prefs.contains("listSMSPopupReduction")) {
			prefs.edit().putString("listSMSPopupReduction", "0").commit();
		}
		if (!prefs.contains("accountAtLaunch")) {
			prefs.edit().putInt("accountAtLaunch", 0).commit();
		}
		firstRun = prefs.getBoolean("firstRun", true);
		startPage = getIntent().getStringExtra("StartPage");
		// With no admin password stored, every user has administrator rights.
		SystemTypes.getInstance().rights.administrator = prefs.getString("textOptionsAdminPassword", "").length() == 0;
		// The theme flag is set before super.onCreate and setContentView.
		Values.setTheme(!prefs.getBoolean("checkLightTheme", false));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The Pro title appears only when Values.ver is longer than 10 characters and equals
		// Values.vrr; otherwise vrr is replaced by 20 random capitals, since nextInt(25) + 65
		// yields codes 65 to 89, 'A' to 'Y'.
		if (Values.ver.length() > 10 && Values.ver.equals(Values.vrr)) {
			setTitle("VoIP.ms Console Pro");
		} else {
			Random r = new Random();
			StringBuilder randomString = new StringBuilder();
			for (int i = 0;i < 20;i++) {
				char ch = (char)(r.nextInt(25) + 65);
				randomString.append(ch);
			}
			Values.vrr = randomString.toString();
		}
		SystemTypes.getInstance();
		createListView(R.id.listMain, R.layout.row_standard);
		drawer = new Drawer();
		elements = new MainScreenElements();
		drawer.setAllVisible();
		// Administrators get restricted-rights drawer handling; otherwise logout(false) drops
		// rights without redrawing, and it does so only when an admin password exists.
		if (SystemTypes.getInstance().rights.administrator) {
			drawer.restrictRights();
		} else {
			logout(false);
		}
        File wavDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WAV Files");
        if (!wavDirectory.exists()) {
        	wavDirectory.mkdir();
        }
		readDecimals(prefs);
		readSignUpDate(prefs);
		// The reseller preference is held back here; it is applied only if LicenseReceiver later
		// accepts a response.
		pendingUseReseller = prefs.getBoolean("checkUseResellerAPI", false);
		Values.phonebookPriority = Integer.parseInt(prefs.getString("listOptionsLookupPriority", "0"));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// With more than one account row 0 is the Account row and every other position
				// shifts by base 1; e.g. two accounts give base 1, so positions 1 to 3 are the
				// usage divider, Balance and Spent Today.
				int base = 0;
			    if (SystemTypes.getInstance().accounts.size() > 1) {
			    	base = 1;
			    	if (position == 0) {
			    		selectAccount();
			    		return;
			    	}
			    }
				if (position >= base && position <= base + 2) {
				    if (SystemTypes.getInstance().rights.getRights(7) == 3) {
				        launchActivity(AccountBalanceActivity.class);
				    }
			    } else if (position == base + 3) {
			    	SystemTypes.getInstance().rights.getRights(8);
			    } else if (position >= connectionsIndex && position < refIndex - 1) {
			    	try {
				    	int subID = Integer.parseInt(list.get(position).get(3));
				    	RegistrationStatus registration = SystemTypes.getInstance().registrations.getBySubID(subID);
				    	if (registration != null) {
				    		showDetails(registration, list.get(position).get(1), MainActivity.this);
				    	}
			    	} catch (NumberFormatException e) {
			    	}
			    } else if (position >= refIndex - connectionsIndex) {
			    	// Service element rows map to the same element ids that launchElement handles
			    	// for drawer items.
			    	launchElement(elements.getIDFromIndex(position));
			    }
			}
		});
		((MainScreenAdapter)listAdapter).setRefreshListener(new MainListListener() {
			@Override
			public void onRefresh(int index, String header) {
				// Walks the rows after the tapped header, marking each "[Checking]" until
				// getItemViewType returns 0, then asks every registration to re-read with this
				// activity as listener so the rows update in requestSucceeded.
				if (header.compareToIgnoreCase("VoIP Connections") == 0) {
					while (true) {
						index++;
						if (listAdapter.getItemViewType(index) == 0) {
							listAdapter.notifyDataSetChanged();
							break;
						}
						list.get(index).set(2, "[Checking]");
					}
					for (int i = 0;i < SystemTypes.getInstance().registrations.size();i++) {
						RegistrationStatus status = SystemTypes.getInstance().registrations.getRegistration(i);
						status.addListener(MainActivity.getInstance());
						status.reRead();
					}
				}
				// Resets the two rows under the header (Balance and Spent Today) to "---" and
				// requests the balance again; fillBalance refills them.
				if (header.compareToIgnoreCase("Usage Summary") == 0) {
					for (int i = index + 1;i < index + 3;i++) {
						list.get(i).set(2, "---");
					}
					listAdapter.notifyDataSetChanged();
					SystemTypes.getInstance().balance.clear();
					SystemTypes.getInstance().balance.requestFull(MainActivity.this);
				}
			}
		});
		((MainScreenAdapter)listAdapter).setCommentListener(new MainListListener() {
			@Override
			public void onRefresh(int index, String header) {
				if (header.compareToIgnoreCase("VoIP Connections") == 0) {
					MainActivity.this.launchActivity(AllConnectionsActivity.class);
				}
				if (header.compareToIgnoreCase("Usage Summary") == 0) {
					MainActivity.this.launchActivity(AccountBalanceActivity.class);
				}
			}
		});
		// The permission is requested on the first run or when the platform says a rationale
		// should be shown; otherwise, as after a permanent denial, creation continues without
		// contacts.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			if (firstRun || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 1);
			} else {
				completeCreation();
			}
			// firstRun is cleared after the first attempt, so later launches ask again only when a
			// rationale is called for.
			if (firstRun) {
				prefs.edit().putBoolean("firstRun", false).commit();
				firstRun = false;
			}
		} else {
			completeCreation();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1 : {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	completeCreation();
	            } else {
	                Alerts.ok("Without this permission, the app cannot match calls with contacts in the log, nor can you add numbers to your device's Contacts. Otherwise, it will run just fine.", "Permission Denied", this, new DialogInterface.OnClickListener() {
					        @Override
					public void onClick(DialogInterface di, int which) {
						    	completeCreation();
					    	}
					    });
	            }
	        }
	    }
	}

	/**
	 * With either credential empty it goes straight on; otherwise the countries list is fetched
	 * first, and if that request fails only an alert appears and completeCreation2 is not reached.
	 */
	private void completeCreation() {
		readCredentials();
		if (Credentials.username.length() == 0 || Credentials.password.length() == 0) {
			completeCreation2();
		} else {
			noConnect = true;
	        new ValueCollection("getCountries", true).requestFull(new CollectionListener() {
				@Override
				public void requestSucceeded(CollectionBase results) {
					completeCreation2();
				}

				@Override
				public void requestFailed(CollectionBase results, String failure, String description) {
					Alerts.ok(failure, "Failure", MainActivity.this);
				}
	        	
	        });
		}
	}
	
	/**
	 * Clears the noConnect hold set by completeCreation, then compares builds, picks the launch
	 * account, starts the first requests, prepares help files and schedules the external service
	 * binding.
	 */
	private void completeCreation2() {
    	noConnect = false;
		try {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The new version name is stored before the comparison, which uses lastBuild as read
			// in onCreate.
			prefs.edit().putString("lastBuild", pInfo.versionName).commit();
			int decVer = 0;
			// Takes the text after the last '.' and strips trailing non-digits; e.g. "1.9.45b"
			// gives "45b", the loop drops "b" and stops at "5", so decVer is 45. An empty
			// lastBuild has no '.', so decVer stays 0 and no message appears.
			int pos = lastBuild.lastIndexOf('.');
			if (pos > 0) {
				String buildVer = lastBuild.substring(pos + 1);
				int len = buildVer.length();
				while ((len --) > 0) {
					String cur = buildVer.substring(len,len + 1);
					if (cur.compareTo("0") >= 0 && cur.compareTo("9") <= 0) {
						break;
					} else {
						buildVer = buildVer.substring(0, len);
					}
				}
				decVer = Integer.parseInt(buildVer);
			}
			int newDecVer = Integer.parseInt(pInfo.versionName.substring(pInfo.versionName.lastIndexOf('.') + 1));
			// A message appears only when an earlier build was recorded and its number differs
			// from the installed one.
			if (decVer > 0 && decVer != newDecVer) {
				// Upgrading from a "1." build first removes every preference key containing
				// "CallLogCache", then shows the change message.
				if (lastBuild.startsWith("1.")) {
					final AlertDialog dialog = Alerts.ok("Version 2.0 will needed to clear your Call Log Cache due to changes in the data structure. This will not erase any of your call data, it just clears the cache used to speed up the display of the Call Log.", "System Preparation", MainActivity.this);
					dialog.setCancelable(false);
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							SharedPreferences.Editor ed = prefs.edit();
							for (String key : prefs.getAll().keySet()) {
								String str = key.toString();
								if (str.contains("CallLogCache")) {
									ed.remove(str);
								}
							}
							ed.commit();
							newVersionMessage(pInfo);
						} 
					});
				} else newVersionMessage(pInfo);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		addBalanceRow();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// accountAtLaunch is -1 to ask on every launch, a positive account id to open that
		// account, or 0 to use the stored credentials; an id with no matching account falls back
		// to the chooser.
		int selectedAccount = prefs.getInt("accountAtLaunch", 0);
		if (selectedAccount == -1) {
			selectAccountNow();
		} else if (selectedAccount > 0) {
			Account account = (Account)SystemTypes.getInstance().accounts.getObjectByID(selectedAccount);
			if (account == null) {
				selectAccountNow();
			} else {
				accountSelected(account, account.id);
			}
		} else if (Credentials.username.length() == 0 && Credentials.password.length() == 0) {
			// Both credentials empty: the setup dialog's Edit, Exit and Restore buttons are routed
			// to onClick through this activity.
			final AlertDialog dialog = Alerts.question("Before you can use this app you must setup API access on your account. On the voip.ms web portal click \"Main Menu\" and select:\n\nSOAP and REST/JASON API\n\nNow scroll to the bottom, provide a password, enable the feature, and then enter 0.0.0.0 for the IP address.\n\nEdit your credentials or restore from a backup." , "Set Email/Password", this, false, "Edit", this,
					"Exit", this, "Restore", this);
			dialog.setCancelable(false);
			dialog.show();
		} else {
			// Otherwise the cached collections are cleared and the balance and sub-account
			// requests start with this activity as listener; accountTask keeps the latter so
			// requestFailed can cancel it.
			busy.showSpinnerWithDim(true, 0f);
	        SystemTypes.getInstance().clear(false);
	        SystemTypes.getInstance().balance.clear();
	        SystemTypes.getInstance().balance.requestFull(this);
	        if (SystemTypes.getInstance().callAccounts != null) {
	        	SystemTypes.getInstance().callAccounts.clear();
	        }
	        if (SystemTypes.getInstance().subAccounts != null) {
	        	SystemTypes.getInstance().subAccounts.clear();
	        }
	        if (SystemTypes.getInstance().registrations != null) {
	        	SystemTypes.getInstance().registrations.clear();
	        }
	        accountTask = SystemTypes.getInstance().subAccounts.requestFull(this);
	    }
		// These loads run for every launch path, and the collections requested here get no
		// listener.
		CallListActivity.getDefaults();
		CallRecordingsActivity.getDefaults();
		SystemTypes.getInstance().subAccounts.requestFull();
		SystemTypes.getInstance().callTypes.requestFull();
		SystemTypes.getInstance().billing.requestFull();
		licenseReceiver = new LicenseReceiver();
		licenseReceiverRegistered = false;
		// initial is true, so no data warning is shown and the start toast is skipped when polling
		// was already recorded as running.
		startSMSTimer(true, this);
        File voipconsole = new File(OS.baseRootPath);
        if (!voipconsole.exists()) {
        	voipconsole.mkdir();
        }
        // Ensure that build has the proper version number
        boolean copyHelp = true;
        // When the help directory already exists, the stored build number is compared with the
        // installed versionCode and rewritten if it differs; only a failed package lookup stops
        // the help files from being copied.
        File helpDirectory = new File(OS.rootPath);
        if (!helpDirectory.exists()) {
        	helpDirectory.mkdir();
        } else {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				int build = getBuild();
				if (build != pInfo.versionCode) {
					writeBuild();
				}
			} catch (PackageManager.NameNotFoundException e) {
				copyHelp = false;
			}
        }
        // Every file under the assets "help" folder is copied over its existing copy; any error
        // ends the copying without a message.
        if (copyHelp) {
	        AssetManager assetManager = getAssets();
	        try {
	        	String[] files = assetManager.list("help");
	        	if (files.length > 0) {
	        		for (int i = 0;i < files.length;i++) {
			            copyFile(files[i]);
	        		}
	        	}
	        } catch (Exception e) {
	        }
        }
	    if (getIntent().hasExtra("Incoming SMS")) {
	    	startSMS = true;
	    }
		drawer.fill();
	    // Drawer item 37 (logout) starts hidden, and item 36 (login) is hidden as well unless an
	    // admin password exists.
	    boolean showDiagnostics = prefs.getString("textOptionsAdminPassword", "").length() > 0;
	    drawer.setVisible(false, 37);
	    if (!showDiagnostics) {
	    	drawer.setVisible(false, 36);
	    }
	    setupForRights();
	    // A missing sign-up date with a stored username prompts the user, and the positive button
	    // opens settings.
	    if (Values.signUpDate == null && Credentials.username.length() > 0) {
	    	final AlertDialog dialog = Alerts.question("You must set a SIGN-UP DATE in the main SETTINGS, as this date is absolutely necessary in some parts of the app. With all new installations, this is now enforced, but you probably setup the app using an earlier version where it was not.", "Missing Sign-up Date", this, true, "Edit Now", null,
	    			"Edit Later", null, "", null);
	    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		    		dialog.dismiss();
		    		launchSettings(null);
	            }
	    	});
	    }
		setupContacts();
        // Half a second later, on a Timer thread, the receiver is registered once (with
        // RECEIVER_EXPORTED on API 26 and later so broadcasts from another package can reach it)
        // and the external service is bound; the registered flag is set even if registration
        // threw.
        Timer licenseTimer = new Timer();
        licenseTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                	if (!licenseReceiverRegistered) {
	                    try {
	                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		                        registerReceiver(licenseReceiver, new IntentFilter("com.belsatec.voipconsole.LICENSE"), Context.RECEIVER_EXPORTED);
	                    	} else {
		                    	registerReceiver(licenseReceiver, new IntentFilter("com.belsatec.voipconsole.LICENSE"));
	                    	}
	                    } catch (Exception e) {
	                    	Msg.print(e.toString());
	                    }
	                    licenseReceiverRegistered = true;
                	}
                    myConnection = new ServiceConnection() {
                    	
            			@Override
            			public void onServiceConnected(ComponentName name, IBinder myService) {
            				// On connection the binder is stored and sendKey sends the key; on
            				// disconnection only the Messenger is dropped.
            				service = myService;
            				sendKey();
            			}
            		  
            			@Override
            			public void onServiceDisconnected(ComponentName name) {
            				if (isBound) {
            					myService = null;
            					isBound = false;
            				}
            			}
            		};
            		
            		Intent i = new Intent("com.belsatec.VoipConsoleLicenseKey.START_SERVICE");
            		i.setPackage("com.belsatec.VoipConsoleLicense");
            		getApplicationContext().bindService(i, myConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                	Msg.print(e.getMessage());
                }
            }
        }, 500);
	} 

	/**
	 * The positive button opens the change notes in WebViewActivity; the dialog can't be dismissed
	 * by tapping outside.
	 */
	private void newVersionMessage(final PackageInfo pInfo) {
		final AlertDialog dialog = Alerts.question("For full details on what's changed in this new build, tap on the 'Tell me More' button below.", "Changes in Build " + pInfo.versionName, MainActivity.this, true, "Tell Me More", null, "Cancel", null, "", null);
		dialog.setCancelable(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String,String> launchParams = new HashMap<String, String>(1);
				launchParams.put("page", "http://goo.gl/wmAegK");
				launchActivity(WebViewActivity.class, launchParams);
				dialog.dismiss();
			} 
		});
	}

	/**
	 * Migrates the old single "listShowVoicemails" preference: each mailbox whose name equals the
	 * stored name is selected for sync, every other one is cleared, and the old key is removed so
	 * this runs once; request code 6161 makes onActivityResult call redisplayHome.
	 */
	private void launchSettings(HashMap<String,String> params) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.contains("listShowVoicemails")) {
			String name = prefs.getString("listShowVoicemails","");
			for (int i = 0;i < SystemTypes.getInstance().voicemails.size();i++) {
				Voicemail vm = SystemTypes.getInstance().voicemails.getVoicemail(i);
				SystemTypes.getInstance().vmSyncsComb.set(vm.fullID, vm.name.equals(name));
			}
			SystemTypes.getInstance().vmSyncsComb.save();
			prefs.edit().remove("listShowVoicemails").commit();
		}
		launchActivity(GeneralPrefsActivity.class, params, 6161);
	}
	
	/**
	 * Dispatches an element id shared by drawer items and service element rows; ids without a
	 * case, such as 35, do nothing here. Cases 4 and 47 are throttled by testAPIHit, and 5 and 6
	 * need the options menu and the matching right.
	 */
	private void launchElement(int id) {
   		switch (id) {
	    case 1 :
	    	launchSettings(null);
	        break;
	    case 2 :
	    	launchActivity(AboutActivity.class);
	        break;
	    case 3 :
	        launchActivity(WebViewActivity.class);
	        break;
	    case 4 :
	    	if (testAPIHit()) {
	    		refresh();
	    		setAPIHit();
	    	}
	        break;
	    case 5 :
	    	if (optionsMenu != null) {
		        if (SystemTypes.getInstance().rights.getRights(5) != 0) {
			        launchActivity(CallListActivity.class);
		        }
	    	}
	        break;
	    case 6 :
	    	if (optionsMenu != null) {
		        if (SystemTypes.getInstance().rights.getRights(6) != 0) {
			        launchActivity(CallRecordingsActivity.class);
		        }
	    	}
	        break;
	    case 7 :
        	launchActivity(AccountBalanceActivity.class);
	        break;
	    case 8 :
        	launchActivity(AllConnectionsActivity.class);
	        break;
	    case 9 :
        	launchActivity(TerminationRatesActivity.class);
	    	break;
	    case 10 :
	    	launchSMS(false);
        	break;
	    case 11 :
	        launchActivityOnAvailable(DIDActivity.class, SystemTypes.getInstance().dids);
	    	break;
	    case 12 :
	    	launchActivityOnAvailable(DIDOrderActivity.class, SystemTypes.getInstance().intlTypes);
	    	break;
	    case 13 :
	    	launchActivityOnAvailable(SubAccountActivity.class, SystemTypes.getInstance().subAccounts);
	    	break;
	    case 14 :
	    	launchActivityOnAvailable(ParkingActivity.class, SystemTypes.getInstance().parkings);
	        break;
	    case 15 :
	    	launchActivityOnAvailable(FilterActivity.class, SystemTypes.getInstance().filters);
	    	break;
	    case 16 :
	    	launchActivityOnAvailable(FilterActionActivity.class, SystemTypes.getInstance().actions);
	    	break;
	    case 17 :
	    	launchActivityOnAvailable(VoicemailActivity.class, SystemTypes.getInstance().voicemails);
	    	break;
	    case 18 :
	    	launchActivityOnAvailable(RingGroupActivity.class, SystemTypes.getInstance().ringGroups);
	    	break;
	    case 19 :
	    	launchActivityOnAvailable(ForwardActivity.class, SystemTypes.getInstance().forwards);
	    	break;
	    case 20 :
	    	launchActivityOnAvailable(CallbackActivity.class, SystemTypes.getInstance().callbacks);
	    	break;
	    case 21 :
	    	launchActivityOnAvailable(DISAActivity.class, SystemTypes.getInstance().disas);
	    	break;
	    case 22 :
	    	launchActivityOnAvailable(HuntingActivity.class, SystemTypes.getInstance().huntings);
	    	break;
	    case 23 :
	    	launchActivityOnAvailable(QueueActivity.class, SystemTypes.getInstance().queues);
	    	break;
	    case 24 :
	    	launchActivityOnAvailable(RecordingActivity.class, SystemTypes.getInstance().recordings);
	    	break;
	    case 25 :
	    	launchActivityOnAvailable(IVRActivity.class, SystemTypes.getInstance().ivrs);
	    	break;
	    case 26 : {
	    	launchActivityOnAvailable(SequenceActivity.class, SystemTypes.getInstance().sequences);
	    	break;
	    }
	    case 27 :
	    	launchActivityOnAvailable(SipURIActivity.class, SystemTypes.getInstance().uris);
	    	break;
	    case 28 :
	    	launchActivityOnAvailable(TimeConditionActivity.class, SystemTypes.getInstance().conditions);
	    	break;
	    case 29 :
	    	launchActivityOnAvailable(PhonebookActivity.class, SystemTypes.getInstance().phonebook);
	    	break;
	    case 30 :
	    	launchActivityOnAvailable(PhoneGroupActivity.class, SystemTypes.getInstance().phoneGroup);
	    	break;
	    case 31 :
	    	launchActivityOnAvailable(ClientActivity.class, SystemTypes.getInstance().clients);
	    	break;
	    case 32 :
	    	launchActivityOnAvailable(PackageActivity.class, SystemTypes.getInstance().packages);
	    	break;
	    case 33 :
	    	launchActivityOnAvailable(ParticipantActivity.class, SystemTypes.getInstance().participants);
	    	break;
	    case 34 :
	    	launchActivityOnAvailable(ConferenceActivity.class, SystemTypes.getInstance().conferences);
	    	break;
	    case 36 :
	        login();
	        break;
	    case 37 :
	    	logout(true);
	    	break;
	    case 38 :
    		launchActivityOnAvailable(ClearCacheActivity.class, null);
	    	break;
	    case 43 :
	    	selectAccount();
	    	break;
	    case 44 :
	    	undoChanges();
	    	break;
	    case 45 :
	    	HashMap<String,String> launchParams = new HashMap<String, String>(1);
	    	launchParams.put("page", "http://policy.example/privacy.htm");
	        launchActivity(WebViewActivity.class, launchParams);
	        break;
	    case 46 :
	    	performBackup();
	    	break;
	    case 47 :
	    	if (testAPIHit()) {
		    	performRestore(false);
	    	}
	    	break;
	    case 48 :
	    	launchActivity(PingTestActivity.class);
	    	break;
	    }
	}

	/**
	 * Asks the user where to create a plain-text file named from the current time with the
	 * "yyyy-MM-dd_kk-mm.VoIPBackup" pattern, kk being the 1 to 24 hour; result code 1111 leads to
	 * finishBackup.
	 */
	private void performBackup() {
	    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TITLE, DateFormat.format("yyyy-MM-dd'_'kk-mm'.VoIPBackup", new java.util.Date()).toString());
        startActivityForResult(intent, 1111);
	}
	
	/**
	 * Code 1113 is used from the first-time credentials dialog and 1112 from the drawer;
	 * onActivityResult turns them into finishRestore's setup flag.
	 */
	private void performRestore(boolean setup) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        startActivityForResult(intent, setup ? 1113 : 1112);
	}
	
	/**
	 * Takes the most recent mass move off the stack and asks for confirmation; e.g. 3 moves read
	 * "Undo 3 Mass Property Changes?" while 1 move drops the "s".
	 */
	private void undoChanges() {
		final MassMove move = SystemTypes.getInstance().moveStack.pop();
		if (move != null) {
			StringBuilder msg = new StringBuilder();
			msg.append("Undo ");
			msg.append(move.moves.size());
			msg.append(" Mass Property Change");
			if (move.moves.size() != 1) {
				msg.append("s");
			}
			msg.append("?");
			msg.append('\n');
			msg.append('\n');
			msg.append("From \"" + move.newName + "\" (" + move.newType + ")" + '\n');
			msg.append("To \"" + move.oldName + "\" (" + move.oldType + ")" + '\n');
			final AlertDialog dialog = Alerts.question(msg.toString(), "Undo", this, true, "Yes", null, "No", null, "", null);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		    		dialog.dismiss();
			    	// After undoing, the drawer's undo item is hidden once the stack is empty; an
			    	// empty stack at the start hides it at once.
			    	move.performUndo();
			    	if (!SystemTypes.getInstance().moveStack.anyLeft()) {
			    		drawer.showUndo(false);
			    	}
	            }
	    	});
		} else {
	    	drawer.showUndo(false);
		}
	}

	/**
	 * Copies one help asset into the app's files directory under "help" in 1 KB chunks; any
	 * failure is printed and the rest of the file is skipped.
	 */
	private void copyFile(String fileName) {
        AssetManager assetManager = getAssets();
        InputStream in;
        try {
        	String path = "/" + OS.appContext.getFilesDir().getAbsolutePath() + "/help/";
	        File voipconsole = new File(path);
	        if (!voipconsole.exists()) {
	        	voipconsole.mkdir();
	        }
             in = assetManager.open("help/" + fileName);
             OutputStream out = new FileOutputStream(path + "/" + fileName);
             byte[] buffer = new byte[1024];
             int length = 0;
             while ((length = in.read(buffer)) != -1){
                out.write(buffer, 0, length);
             }
             in.close();
             out.flush();
             out.close();
        } catch (Exception e) {
        	Msg.print(e.getMessage());
        }
    }
	
	/**
	 * Stores the installed versionCode as text so getBuild can tell on a later launch whether the
	 * help files belong to an older build; write errors are ignored.
	 */
	private void writeBuild() {
		try{
			OutputStream out = new FileOutputStream("data/data/com.belsatec.voipconsole/build.txt");
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    out.write(Msg.format("%0", pInfo.versionCode).getBytes());
		    out.flush();
            out.close();
		}catch (Exception e){
            // unable to write the file
        }
	}
	
	/**
	 * Returns 0 when the file is missing, empty or its first line is not an integer, so a fresh
	 * install always differs from any nonzero versionCode.
	 */
	private int getBuild(){
		int retVal = 0;
		FileInputStream fis = null;
        DataInputStream in = null;
        InputStreamReader ir = null;
        BufferedReader br = null;
        try {
            String strLine;
            fis = new FileInputStream("data/data/com.belsatec.voipconsole/build.txt");
            in = new DataInputStream(fis);
            ir = new InputStreamReader(in);
            br = new BufferedReader(ir);
            // only the first line holds the build number
            if ((strLine=br.readLine())!=null)   {
				try{
					retVal = Integer.parseInt(strLine);
				}catch (Exception e){
					// ignore errors 
				}
            }
        } catch (Exception e){
            // unable to read file, probably not there yet
        } finally {
			// close all streams
			try{		
				if (br != null) br.close();
				if (ir != null) ir.close();
				if (in != null) in.close();
				if (fis != null) fis.close();
			} catch (Exception e) {
			}
		}
		return retVal;
	}
	
	/**
	 * Reads the polling interval (seconds, default 120) and the polling switch, then starts or
	 * stops SMSService to match.
	 */
	public void startSMSTimer(boolean initial, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    long timeInterval = Long.parseLong(prefs.getString("listSMSInterval", "120"));
	    boolean startedPolling = prefs.getBoolean("checkSMSPoll", false);
	    // Warns only on a user change (not initial) with polling on and an interval under 20; e.g.
	    // 10 gives 43200 / 10 = 4320, times 6.7 = 28944, divided by 1024 = 28.27, plus 0.5 rounds
	    // down to 28 MB.
	    if (!initial && startedPolling && timeInterval < 20 && context != null) {
	    	int count =  (int)((double)(43200 / (double)timeInterval * 6.7 / 1024.0) + .5);
	    	Alerts.ok(Msg.format("At the polling rate you have selected you can potentially consume %0 MB of data per month. However, time on WiFi wouldn't count against cellular usage, so the total consumption from your cellular bucket would be a fraction of this total, depending upon what percentage of time is spent on cellular vs WiFi.", count), "WARNING!!!", context);
	    }
	    // With polling off, the stop toast appears only if the service was believed running, and
	    // the service is stopped in any case.
	    if (!startedPolling) {
	    	if (timerRunning) {
	    		showToast("\n SMS Polling Service has been Stopped  \n");
	    	}
	    	stopSMSTimer();
	    } else {
	    	// The service starts only once an interval has actually been saved; each call sends a
	    	// fresh start intent with the interval and clearBoost, which a running service
	    	// receives again.
	    	if (prefs.contains("listSMSInterval")) {
	    		if (!timerRunning) {
	    			// The start toast is suppressed on launch when the preferences already record
	    			// the timer as running.
	    			if (!initial || !prefs.getBoolean("smsTimerRunning", false)) {
	    				showToast("\n  SMS Polling Service has been Started  \n");
	    			}
	    		}
		    	Intent intent = new Intent(this, SMSService.class);
		    	intent.putExtra("interval", timeInterval);
		    	intent.putExtra("clearBoost", true);
		        startService(intent);
			    timerRunning = true;
	        }
	    }
    }

	public void stopSMSTimer() {
		Intent intent = new Intent(this, SMSService.class);
		stopService(intent);
        timerRunning = false;
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The drawer is set up before the base class finishes its post-create work.
		useDrawer(R.id.main_drawer_layout, R.id.main_drawer, R.layout.row_drawer);
		SystemTypes.getInstance();
		super.onPostCreate(savedInstanceState);
	}
	
	/**
	 * Decimal places are stored as strings and parsed here; a non-numeric value would throw
	 * NumberFormatException.
	 */
	private void readDecimals(SharedPreferences prefs) {
		Values.decimalsMain = Integer.parseInt(prefs.getString("listOptionsDecimalsMain", "2"));
		Values.decimalsBalance = Integer.parseInt(prefs.getString("listOptionsDecimalsBalance", "2"));
		Values.decimalsLog = Integer.parseInt(prefs.getString("listOptionsDecimalsLog", "2"));
	}

	/**
	 * Values.signUpDate is null when the key is absent, which completeCreation2 and redisplayHome
	 * test for.
	 */
	private void readSignUpDate(SharedPreferences prefs) {
		if (prefs.contains("dateOptionsSignUp")) {
			Values.signUpDate = Converters.getDateFromString(prefs.getString("dateOptionsSignUp", "01-Jan-1970"));
		} else {
			Values.signUpDate = null;
		}
	}

	@Override
	protected void onRestart() {
		SystemTypes.getInstance();
		// Performs the redraw redrawMainScreen deferred while call accounts were not loaded yet.
		if (callAccountsSkipped) {
			redrawMainScreen(true);
			callAccountsSkipped = false;
		}
	    super.onRestart();
	}

	@Override
	protected void onPause() {
		Msg.print("onPause");
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		Msg.print("onStart");
		instance = this;
		super.onStart();
	}

	@Override
	protected void onResume() {
		Msg.print("onResume");
		instance = this;
		// The balance is re-requested on every resume except during the credential check and for
		// one resume after suppressConnect is set.
		if (suppressConnect == false && noConnect == false) {
			SystemTypes.getInstance().balance.requestFull(this);
		}
		suppressConnect = false;
		// After the first voicemail sync, a recent update only recounts the unheard messages;
		// otherwise the messages are fetched again.
		if (!syncingVM && update != null) {
			if (update.recentUpdate(30)) {
				countUnheard();
			} else {
				updateVMCount();
			}
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Msg.print("onDestroy");
		// Removes every preference whose key starts with "uuu.", so those values live only as long
		// as this activity.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		Map<String, ?> entries = prefs.getAll();
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : entries.keySet()) {
			if (key.startsWith("uuu.")) {
				editor.remove(key);
			}
		}
		editor.commit();
		// Unbinding and unregistering may fail, for instance when the timer never ran, so those
		// errors are ignored.
		try {
			unbindService(myConnection);
		} catch (Exception e) {}
		if (licenseReceiverRegistered) {
			try {
				unregisterReceiver(licenseReceiver);
			} catch (Exception e) {}
			licenseReceiverRegistered = false;
		}
		// Shared collections are cleared and instance is nulled last, after which receivers fall
		// back to launching a new activity.
		SystemTypes.clearInstances();
		getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
		instance = null;
	}
	
	@Override
	public BaseAdapter createAdapter(int rowLayout) {
		return new MainScreenAdapter(this, list);
	}
	
	@Override
	public BaseAdapter createDrawerAdapter(int rowLayout) {
	    return new DrawerAdapter(this, drawerAdapterList);
	}
	
    /**
     * Adds a row for a registration that already exists: "[Checking]" while pending, else
     * "[Failed]", "Reg" or "n/c"; a sub-account with no registration adds no row.
     */
    public void refillRow(SubAccount item) {
    	RegistrationStatus registration = SystemTypes.getInstance().registrations.getBySubAccount(item);
    	if (registration != null) {
    		String description = registration.getDisplayName();
    		registration.addListener(this);
    		if (registration.pending) {
    			addRow(item, description, "[Checking]");
    		} else {
    			addRow(item, description, registration.failure ? "[Failed]" : registration.registered ? "Reg" : "n/c");
    		}
    	}
	}

    /**
     * Static so other screens can reload credentials; when accountAtLaunch is -1 nothing is loaded
     * and it returns false, otherwise it sets the current account name and opens the account only
     * if the stored email or password differ from those in memory, returning true just then.
     */
    public static boolean readCredentials() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
    	String username = prefs.getString("textOptionsUsername", "");
    	String password = prefs.getString("textOptionsPassword", "");
	    // A missing "listOptionsDays" is given "7" as its default.
	    if (!prefs.contains("listOptionsDays")) {
			prefs.edit().putString("listOptionsDays", "7").commit();
	    }
	    int launchAccount = prefs.getInt("accountAtLaunch", 0);
	    if (launchAccount != -1) {
		    Credentials.name = prefs.getString("currentAccount", "Primary");
		    SystemTypes.getInstance().accounts.setCurrent(Credentials.name);
		    if (username.compareTo(Credentials.username) != 0 || password.compareTo(Credentials.password) != 0) {
		    	openAccount(username, password);
		    	return true;
		    }
	    }
    	return false;
    }

    /**
     * Replaces every per-account collection with a fresh one tied to accounts.currentAccount, so
     * the current account must be set before this runs.
     */
    private static void openAccount(String username, String password) {
    	Credentials.username = username;
    	Credentials.password = password;
    	SystemTypes.getInstance().includes = new IncludeCollection();
    	SystemTypes.getInstance().accountExtras = new SubAccountExtraCollection();
    	SystemTypes.getInstance().actions = new FilterActionCollection();
    	SystemTypes.getInstance().unreadSMS = new SMSUnreadIDCollection(SystemTypes.getInstance().accounts.currentAccount);
    	SystemTypes.getInstance().sms = new SMSCollection(SystemTypes.getInstance().unreadSMS, SystemTypes.getInstance().accounts.currentAccount);
    	SystemTypes.getInstance().details = new CallDetailCollection(SystemTypes.getInstance().accounts.currentAccount);
    	SystemTypes.getInstance().searches = new SavedSearchCollection();
    	CallListActivity.getDefaults();
    	CallRecordingsActivity.getDefaults();
    }

    /**
     * Adds the optional Account row, the usage divider, the Balance and Spent Today placeholders,
     * and the connections divider when right 8 allows; fillBalance relies on Balance sitting at
     * index 1, or 2 with the Account row.
     */
    public void addBalanceRow() {
	    if (SystemTypes.getInstance().accounts.size() > 1) {
	    	addRow("Account", Credentials.name);
	    }
	    // The divider's hint text is shown only when right 7 equals 3, the same test the click
	    // handler uses to open the balance screen.
	    addDivider("Usage Summary", SystemTypes.getInstance().rights.getRights(7) != 3 ? "" : "Touch for Summary", true);
	    addRow("Balance", "---");
	    addRow("Spent Today", "---");
	    if (SystemTypes.getInstance().rights.getRights(8) != 0) {
	    	addDivider("VoIP Connections", "Touch Item for Details", true);
	    }
	    connectionsIndex = list.size();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stores the menu, which updateVMIcon, fillRemainder and refresh use directly and so need
		// this to have run first.
		optionsMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void requestSucceeded(CollectionBase collection) {
		// Collections are told apart by identity against the SystemTypes members, so a collection
		// replaced by openAccount no longer matches.
		if (collection == SystemTypes.getInstance().balance) {
			fillBalance();
		} else if (collection == SystemTypes.getInstance().callAccounts) {
			callAccountsLoaded = true;
			hiddenConnections = SystemTypes.getInstance().accountExtras.initialFill();
			fillMainAccount();
			if (SystemTypes.getInstance().subAccounts.valid) {
				fillRemainder();
			}
		} else if (collection == SystemTypes.getInstance().subAccounts) {
			if (SystemTypes.getInstance().registrations.size() >= 1) {
				fillRemainder();
			}
		} else if (collection.getClass() == RegistrationStatus.class) {
	    	RegistrationStatus reg = (RegistrationStatus)collection;
	    	for (int i = connectionsIndex;i < refIndex - 1;i++) {
	    		int subID = Integer.parseInt(list.get(i).get(3));
	    		if (reg.subID == subID) {
			    	if (reg.failure) {
			    		list.get(i).set(2, "[Failed]");
			    	} else if (reg.registered) {
			    		list.get(i).set(2, "Reg");
			    	} else {
			    		list.get(i).set(2, "n/c");
			    	}
			    	listAdapter.notifyDataSetChanged();
			    	break;
	    		}
	    	}
		} else if (collection == SystemTypes.getInstance().phonebook) {
		    elements.updateCount(29);
			syncingVM = false;
			updateVMCount();
		} else if (collection == SystemTypes.getInstance().sms) {
			// Records the highest SMS id seen so later checks treat only newer messages as unread.
			SystemTypes.getInstance().unreadSMS.setStartID(SystemTypes.getInstance().sms.getHighestID());
		} else if (callListDetails != null && collection == callListDetails) {
			callListDetails.saveCache();
			callListDetails = null;
		} else {
			elements.updateCounts();
		}
	}

	@Override
	public void requestFailed(CollectionBase collection, String message, String requestString) {
		busy.showSpinner(false);
		// Timeouts are reported first, whatever collection failed.
		if (collection.isTimeout()) {
		    Alerts.oneOkOnly("Request has Timed Out", "General Failure", this);
		} else if (collection == SystemTypes.getInstance().balance) {
			// A failed balance request cancels the pending sub-account load, since both depend on
			// the same credentials.
			if (accountTask != null) {
				accountTask.cancel();
			}
			// Credential errors raise a dialog only when some credential is stored; with both
			// empty the setup dialog from completeCreation2 covers it.
			if ((message.equals("invalid_credentials") || message.equals("missing_credentials") || message.equals("ip_not_enabled"))
					&& (Credentials.username.length() > 0 || Credentials.password.length() > 0)) {
			    // With several accounts the user can pick another, exit, or edit accounts; editing
			    // sets suppressConnect and uses request code 6666, so onActivityResult reopens the
			    // account chooser afterwards.
			    if (SystemTypes.getInstance().accounts.size() > 1) {
			    	final AlertDialog dialog = Alerts.question("Choose another Account or Edit Accounts?", "Bad Email or Password", this, false, "Choose", null,
			    			"Exit", null, "Edit", null);
			    	dialog.setCancelable(false);
			    	dialog.show();
			    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
				    		dialog.dismiss();
				    		selectAccount();
	                    }
			    	});
			    	dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
				    		dialog.dismiss();
				    		suppressConnect = true;
				    		launchActivity(AccountActivity.class, null, 6666);
	                    }
			    	});
			    	dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
				    		dialog.dismiss();
				    		finish();
	                    }
			    	});
			    } else {
		            final AlertDialog dialog;
		            // badCredCount is incremented before the test, so the first failure (count 1)
		            // shows the short question and the second and later ones the full setup help;
		            // both dialogs send their buttons to onClick.
		            if (++badCredCount < 2) {
		            	dialog = Alerts.question("Edit Credentials?", "Bad Email or Password", this, false, "Yes", this,
		            		"No", this, "", null);
		            } else {
		            	dialog = Alerts.question("You seem to be having a little trouble. Before you can use this app you must setup API " +
		            		"access on your account. On the voip.ms web portal click \"Main Menu\" and select:\n\nSOAP and REST/JASON " +
		            		"API\n\nNow scroll to the bottom, provide a password, enable the feature, and then enter " +
		            		"0.0.0.0 for the IP address.\n\nIt is important that you setup the API and provide the password you assigned to " +
		            		"the API (not the standard access password for your account)." , "Set Email/Password", this, false, "Edit", this,
		            				"Exit", this, "", null);
		            }
					dialog.setCancelable(false);
		            dialog.show();
			    }
			}
		} else if (message.equals("ip_not_enabled")) {
			Alerts.ok("You haven't set the IP address to 0.0.0.0 in the API configuation. On the voip.ms web portal click \"Main Menu\" and select:" +
					"\n\nSOAP and REST/JASON API\n\nNow scroll to the bottom and enter 0.0.0.0 for the IP address.", "API Set-up Error", this);
		} else if (message.equals("invalid_credentials") || message.equals("missing_credentials")) {
	    	// For a registration the matching connection row is marked "[Failed]"; credential
	    	// errors on other collections are not reported.
	    	if (collection.getClass() == RegistrationStatus.class) {
		    	RegistrationStatus reg = (RegistrationStatus)collection;
		    	for (int i = connectionsIndex;i < refIndex - 1;i++) {
		    		int subID = Integer.parseInt(list.get(i).get(3));
		    		if (reg.subID == subID) {
				    	list.get(i).set(2, "[Failed]");
				    	listAdapter.notifyDataSetChanged();
				    	break;
		    		}
		    	}
	    	}
		} else {
	    	Alerts.ok("Request for " + collection.requestString + " returned:\n\n" + message, "General API Failure", this);
		}
	}

	/**
	 * Runs only with READ_CONTACTS and live shared data; the check and set of updatingContacts
	 * happen under one lock so only one caller starts ContactsTask.
	 */
	public void readContacts() {
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			if (SystemTypes.hasInstance() && OS.appContext != null) {
				synchronized (this) {
					if (updatingContacts) {
						return;
					}
					updatingContacts = true;
				}
				ContactsTask.request(Values.contacts, this);
			}
		}
	}

	public void fillRemainder() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    boolean showRecordings = prefs.getBoolean("checkShowRecordings", true);
		// A successful load resets the bad-credential counter used by requestFailed.
		badCredCount = 0;
		drawer.fill();
		if (SystemTypes.getInstance().rights.getRights(5) != 0) {
			optionsMenu.findItem(R.id.action_call_list).setVisible(true);
		}
		if (showRecordings && SystemTypes.getInstance().rights.getRights(6) != 0) {
			optionsMenu.findItem(R.id.action_call_recordings).setVisible(true);
		}
		if (SystemTypes.getInstance().vmSyncsComb.anySelected() && SystemTypes.getInstance().rights.getRights(17) != 0) {
			optionsMenu.findItem(R.id.voicemail_list).setVisible(true);
		}
	    busy.showSpinner(false);
	    // The user's connection display option picks a temporary sort order ("3" or "4" gives 2,
	    // "0" gives 1, anything else 0); rows are created in that order for included sub-accounts
	    // shown on the home page, and the original order is restored and re-sorted afterwards.
	    if (!regFilled) {
	        SubAccountCollection subAccounts = SystemTypes.getInstance().subAccounts;
	        int holdOrder = subAccounts.getSortOrder();
	        String listOptionsConnection = prefs.getString("listOptionsConnection", "0");
	        if (listOptionsConnection.equals("3") || listOptionsConnection.equals("4")) {
	            subAccounts.setSortOrder(2);
	        } else if (listOptionsConnection.equals("0")) {
	        	subAccounts.setSortOrder(1);
	        } else {
             	subAccounts.setSortOrder(0);
	        }
		    if (SystemTypes.getInstance().rights.getRights(8) != 0) {
		        subAccounts.sort();
			    for (int i = 0;i < SystemTypes.getInstance().subAccounts.size();i++) {
			    	SubAccount item = SystemTypes.getInstance().subAccounts.getSubAccount(i);
			    	if (SystemTypes.getInstance().includes.isIncluded(item)) {
			    		if (SystemTypes.getInstance().accountExtras.getShowOnHome(item.name)) {
			    			newRegistration(item).request(true);
			    		}
			    	}
			    }
		    }
	        subAccounts.setSortOrder(holdOrder);
		    subAccounts.sort();
		    regFilled = true;
	    }
	    // The service element section and its loads are added once per refresh; every collection
	    // is requested with this activity as listener so requestSucceeded can update the counts.
	    if (refIndex <= 0) {
	    	addDivider("Service Elements", "Touch Item for List", false);
	    	refIndex = list.size();
	    	elements.addRows(true);
		    if (SystemTypes.getInstance().dids.size() == 0) {
		    	SystemTypes.getInstance().dids.requestFull(this);
		    }
		    SystemTypes.getInstance().filters.requestFull(this);
		    SystemTypes.getInstance().voicemails.requestFull(this);
		    SystemTypes.getInstance().ringGroups.requestFull(this);
		    SystemTypes.getInstance().forwards.requestFull(this);
		    SystemTypes.getInstance().callbacks.requestFull(this);
		    SystemTypes.getInstance().disas.requestFull(this);
		    SystemTypes.getInstance().parkings.requestFull(this);
		    SystemTypes.getInstance().queues.requestFull(this);
		    SystemTypes.getInstance().recordings.requestFull(this);
		    SystemTypes.getInstance().ivrs.requestFull(this);
		    SystemTypes.getInstance().uris.requestFull(this);
		    SystemTypes.getInstance().conditions.requestFull(this);
		    SystemTypes.getInstance().phonebook.requestFull(this);
		    SystemTypes.getInstance().phoneGroup.requestFull(this);
		    SystemTypes.getInstance().lastMonth.requestFull(this);
		    SystemTypes.getInstance().clients.requestFull(this);
		    SystemTypes.getInstance().packages.requestFull(this);
		    SystemTypes.getInstance().routes.requestFull(this);
		    SystemTypes.getInstance().huntings.requestFull(this);
		    SystemTypes.getInstance().participants.requestFull(this);
		    SystemTypes.getInstance().conferences.requestFull(this);
		    SystemTypes.getInstance().sequences.requestFull(this);
	        if (SystemTypes.getInstance().unreadSMS != null && SystemTypes.getInstance().unreadSMS.didntExist) {
	        	// We need to figure out unread SMS messages
		        String launchDID = prefs.getString("defaultDID", "");
		        SMSCollection sms = SystemTypes.getInstance().sms;
	        	sms.newTask();
	        	GregorianCalendar to = new GregorianCalendar();
	        	sms.addParam("to", Converters.convertDateToVoIPString(to.getTime()));
	        	to.add(Calendar.DAY_OF_MONTH, -88);
	        	sms.addParam("from", Converters.convertDateToVoIPString(to.getTime()));
		        if (!launchDID.equals("All")) {
		        	sms.addParam("did", launchDID);
		        }
		        sms.request(this, true);
	        }
	        if (Values.useResellerAPI) {
			    SystemTypes.getInstance().clients.requestFull(this);
			    SystemTypes.getInstance().packages.requestFull(this);
	        }
	     	listAdapter.notifyDataSetChanged();
	    }
    	// May switch accounts when an incoming SMS belongs to another account, which starts a new
    	// refresh.
    	launchSMSAutomatically();
	    if (hiddenConnections) {
	    	hiddenConnections = false;
	    	final AlertDialog dialog = Alerts.question("Not all of your Sub Accounts appear on the home page by default. This is part of a new feature.", "Notice", this, true, "Explain", null, "Continue", null, "", null);
	        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
	    	    	HashMap<String,String> launchParams = new HashMap<String, String>(1);
	    	    	launchParams.put("page", "http://goo.gl/wmAegK");
                	dialog.cancel();
                	launchActivity(WebViewActivity.class, launchParams);
                }
	        });
	    }
	    // An SMS launch takes precedence over the start page; the id comes from the intent when no
	    // id is pending.
	    if (startSMS) {
	    	if (pendingSMS == 0) {
	    		pendingSMS = getIntent().getIntExtra("Incoming SMS", 0);
	    	}
	    	showNewSMS(pendingSMS);
		} else {
		    launchStartPage();
		}
	}
	
	/**
	 * An id of 0 means the id is taken from the launching intent; nothing more happens until the
	 * main account is loaded, and the pending state is cleared only after the message screen has
	 * been launched.
	 */
	private void showNewSMS(int smsID) {
    	if (smsID == 0) {
    		pendingSMS = getIntent().getIntExtra("Incoming SMS", 0);
    	} else {
    		pendingSMS = smsID;
    	}
    	if (SystemTypes.hasInstance() && SystemTypes.getInstance().callAccounts.getMainAccount() != null) {
    		redrawMainScreen(true);
    		if (launchSMSAutomatically()) {
    	    	startSMS = false;
    	    	pendingSMS = 0;
    		}
    	}
	}
	
    /**
     * The "[Checking]" row is added before the registration is created, so the row exists when
     * requestSucceeded looks for its id; the caller decides whether to send the request.
     */
    public RegistrationStatus newRegistration(SubAccount item) {
		String description = item.getDisplayName();
		addRow(item, description, "[Checking]");
    	return SystemTypes.getInstance().registrations.newRegistration(item, description, this);
    }

    /**
     * The main account's row gets "0" in column 3 and a registration with no sub-account.
     */
    public void fillMainAccount() {
	    if (SystemTypes.getInstance().accountExtras.getShowOnHome(SystemTypes.getInstance().callAccounts.getMainAccount().key)) {
		    addRow(null, "Main Account", "[Checking]");
		    SystemTypes.getInstance().registrations.newRegistration(null, "Main Account", this).request(true);
	    }
    }

    @Override
	public void onClick(DialogInterface dialog, int button) {
		if (dialog == exitDialog) {
			if (button != DialogInterface.BUTTON_POSITIVE) {
				showToast("SMS Polling Service will continue to run in the background");
			} else {
				stopSMSTimer();
			}
			this.finish();
	    	OS.exitAnimation(this);
		} else if (dialog == pingDialog) {
			if (button == DialogInterface.BUTTON_POSITIVE) {
				if (askTerminate()) {
					PingEngine.close();
					this.finish();
			    	OS.exitAnimation(this);
				}
			}
		} else if (button == DialogInterface.BUTTON_NEUTRAL) {
			performRestore(true);
		} else if (button == DialogInterface.BUTTON_NEGATIVE) {
			list.clear();
			addRow("Bad Email/Password", "");
			listAdapter.notifyDataSetChanged();
			finish();
		} else if (button == DialogInterface.BUTTON_POSITIVE) {
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("setup", "true");
			launchSettings(params);
		}
	}

	@Override
	protected void saveChanges() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String existingDecimals = prefs.getString("listOptionsDecimalsLog", "2");
		boolean rebuildCallList = existingDecimals.compareTo(Integer.toString(Values.decimalsLog)) != 0;
		if (rebuildCallList) {
			SystemTypes.getInstance().details.clear();
		}
		Values.useResellerAPI = prefs.getBoolean("checkUseResellerAPI", false);
		readDecimals(prefs);
		readSignUpDate(prefs);
		drawer.showReseller();
	    drawer.fill();
	    // Changed credentials either end the app when both are empty, or are copied into the
	    // single account and saved before a full refresh; unchanged credentials only redraw.
	    if (readCredentials()) {
	    	if (Credentials.username.length() == 0 && Credentials.password.length() == 0) {
	    		finish();
	    		return;
	    	}
	    	if (SystemTypes.getInstance().accounts.size() == 1) {
	    		Account account = SystemTypes.getInstance().accounts.getAccount(0);
	    		account.email = Credentials.username;
	    		account.password = Credentials.password;
	    		SystemTypes.getInstance().accounts.save();
	    	}
	    	refresh();
	    } else {
	    	redrawMainScreen(true);
	    }
		// When the light-theme switch equals Values.blackTheme the two disagree, so the flag is
		// flipped and the activity recreated; e.g. light on while black is true.
		boolean lightTheme = prefs.getBoolean("checkLightTheme", false);
		if (lightTheme == Values.blackTheme) {
	    	Values.blackTheme = !lightTheme;
			recreate();
		}
	}

	public void fillBalance() {
		// Balance sits at index 1, or 2 when the Account row is first, and Spent Today directly
		// below; both use the main decimal places.
		int index = 1;
		if (SystemTypes.getInstance().accounts.size() > 1) {
			index++;
		}
	    list.get(index).set(2, Msg.formatPlaces("$%0", Values.decimalsMain, SystemTypes.getInstance().balance.dollars));
	    list.get(index + 1).set(2, Msg.formatPlaces("$%0", Values.decimalsMain, SystemTypes.getInstance().balance.spentToday));
        listAdapter.notifyDataSetChanged();
    }

	@Override
	public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		switch (id) {
		case R.id.action_call_list:
			launchActivity(CallListActivity.class);
			break;
		case R.id.action_call_recordings:
        	launchActivity(CallRecordingsActivity.class);
			break;
		case R.id.action_refresh:
			if (testAPIHit()) {
				refresh();
				setAPIHit();
			}
			break;
		case R.id.voicemail_list:
			// Empty MailboxNumber and All parameters ask the voicemail screen for every mailbox.
			HashMap<String,String> params = new HashMap<String, String>();
			// Forcing the display of all voicemails
			params.put("MailboxNumber", "");
			params.put("All", "");
    		MainActivity.getInstance().launchActivity(VoicemailMessagesActivity.class, params);
			break;
		}
		// The base class is still called for every id, including those handled above.
		super.executeMenu(id, position, isContext, item);
	}
	
	/**
	 * Full reload: rows are rebuilt with placeholders, running registrations are cancelled before
	 * the shared collections are cleared, and regFilled and refIndex are reset so fillRemainder
	 * adds registrations and service elements again when the loads return.
	 */
	public void refresh() {
		elements.clear();
		optionsMenu.findItem(R.id.action_call_list).setVisible(false);
		optionsMenu.findItem(R.id.action_call_recordings).setVisible(false);
		busy.showSpinner(true);
		list.clear();
		refIndex = 0;
	    SystemTypes.getInstance().registrations.cancelAll();
	    addBalanceRow();
		SystemTypes.getInstance().clear();
		SystemTypes.getInstance().callAccounts.clear();
		SystemTypes.getInstance().subAccounts.clear();
		SystemTypes.getInstance().balance.clear();
		SystemTypes.getInstance().registrations.clear();
		regFilled = false;
		SystemTypes.getInstance().balance.requestFull(this);
		accountTask = SystemTypes.getInstance().subAccounts.requestFull(this);
     	listAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns false only when the pending message belongs to another stored account; that account
	 * is opened instead, and its refresh reaches fillRemainder, which calls this again with
	 * pendingSMS still set. Otherwise any pending message is shown, the state cleared, and true
	 * returned.
	 */
	private boolean launchSMSAutomatically() {
		if (pendingSMS > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        String smsAccount = prefs.getString("smsAccount", "");
	        Account item = SystemTypes.getInstance().accounts.getAccount(smsAccount);
	        if (item != null && item.id != SystemTypes.getInstance().accounts.currentAccount.id) {
				accountSelected(item, 0);
			    return false;
	        }
			launchSMS(true);
	    	startSMS = false;
	    	pendingSMS = 0;
		}
		return true;
	}

	public void updateCounts() {
		elements.updateCounts();
	}
	
	/**
	 * Divider rows hold "Div", the label with a leading space, the comment, and "1" or "0" for
	 * whether the header reacts to taps; the new row's index is returned.
	 */
	protected int addDivider(String description, String comment, boolean actionable) {
		ArrayList<String> row = new ArrayList<String>();
		row.add("Div");
		row.add(" " + description);
		row.add(comment);
		if (actionable) {
			row.add("1");
		} else {
			row.add("0");
		}
		list.add(row);
		return list.size() - 1;
	}

	protected int addRow(String description, String summary) {
		ArrayList<String> row = new ArrayList<String>();
		row.add("");
		row.add(description);
		row.add(summary);
		list.add(row);
		return list.size() - 1;
	}

	/**
	 * Column 3 holds the sub-account id, or "0" for the main account, for the lookups in the click
	 * handler and requestSucceeded.
	 */
	protected int addRow(SubAccount item, String description, String summary) {
		ArrayList<String> row = new ArrayList<String>();
		row.add("");
		row.add(description);
		row.add(summary);
		if (item == null) {
			row.add("0");
		} else {
			row.add(Integer.toString(item.id));
		}
		list.add(row);
		return list.size() - 1;
	}

	/**
	 * Rebuilds the rows from data already loaded; only sub-accounts without a registration cause a
	 * new request. The main account row is keyed by the "mainAccount" preference, and sorting
	 * follows the same rule as fillRemainder.
	 */
	public void redrawMainScreen(boolean rebuild) {
		if (rebuild) {
	    	list.clear();
	    	addBalanceRow();
		}
		fillBalance();
		if (callAccountsLoaded) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    if (SystemTypes.getInstance().accountExtras.getShowOnHome(prefs.getString("mainAccount", ""))) {
		    	refillRow(null);
		    }
			SubAccountCollection subAccounts = SystemTypes.getInstance().subAccounts;
		    int holdOrder = subAccounts.getSortOrder();
		    String listOptionsConnection = prefs.getString("listOptionsConnection", "0");
		    if (listOptionsConnection.equals("3") || listOptionsConnection.equals("4")) {
		        subAccounts.setSortOrder(2);
		    } else if (listOptionsConnection.equals("0")) {
		    	subAccounts.setSortOrder(1);
		    } else {
		     	subAccounts.setSortOrder(0);
		    }
		    if (SystemTypes.getInstance().rights.getRights(8) != 0) {
		        subAccounts.sort();
			    for (int i = 0;i < SystemTypes.getInstance().subAccounts.size();i++) {
			    	SubAccount item = SystemTypes.getInstance().subAccounts.getSubAccount(i);
			    	if (SystemTypes.getInstance().includes.isIncluded(item)) {
			    		if (SystemTypes.getInstance().accountExtras.getShowOnHome(item.name)) {
			    			if (SystemTypes.getInstance().registrations.getBySubAccount(item) != null) {
						    	refillRow(item);
			    			} else {
			    				newRegistration(item).request(true);
			    			}
			    		}
			    	}
			    }
		    }
	        subAccounts.setSortOrder(holdOrder);
		    subAccounts.sort();
		} else {
			callAccountsSkipped = true;
		}
	    // The service element divider and rows are added on every redraw and refIndex moved to
	    // match, whether or not connection rows were drawn.
	    addDivider("Service Elements", "Touch Item for List", false);
		refIndex = list.size();
		elements.addRows(false);
     	listAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds the new sub-account to the call accounts and a row for it; no request is sent and its
	 * registration is marked not pending straight away.
	 */
	public void addSubAccount(SubAccount item) {
	    if (SystemTypes.getInstance().rights.getRights(8) != 0) {
		    if (SystemTypes.getInstance().accountExtras.getShowOnHome(item.name)) {
			    SystemTypes.getInstance().callAccounts.addMember(new Value(item.name, item.description));
		    	newRegistration(item).pending = false;
		    }
	    }
	}

	public void removeSubAccount(SubAccount item) {
		SystemTypes.getInstance().registrations.removeSubAccount(item);
		redrawMainScreen(true);
	}

	/**
	 * Finds the row by sub-account id, picks the name when the display option is "1" or the
	 * description is empty, resets the status to "[Checking]" and re-reads; the row's registration
	 * must exist.
	 */
	public void refreshSubAccount(SubAccount item) {
		for (int i = connectionsIndex;i < refIndex - 1;i++) {
			int itemID = Integer.parseInt(list.get(i).get(3));
			if (item.id == itemID) {
				RegistrationStatus registration = SystemTypes.getInstance().registrations.getBySubAccount(item);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String description = item.description;
				if (prefs.getString("listOptionsConnection", "0").equals("1") || description.length() == 0) {
					description = item.name;
				}
				registration.description = description;
				list.get(i).set(1, description);
				list.get(i).set(2, "[Checking]");
				listAdapter.notifyDataSetChanged();
				registration.reRead();
				break;
			}
		}
	}
	
	@Override
	protected void drawerDelayedItemSelect(int position, long id) {
		// Drawer id 35 means exit, allowed only when askTerminate needs no confirmation; other ids
		// go to launchElement.
		if (drawer.getIDFromIndex(position) == 35) {
			if (askTerminate()) {
				PingEngine.close();
				this.finish();
		    	OS.exitAnimation(this);
			}
		} else {
			launchElement(drawer.getIDFromIndex(position));
		}
	}
	
	/**
	 * Returns true when nothing needs confirming; a running ping test or active polling with
	 * "checkSMSAsk" set shows a question instead, and the answer continues in onClick.
	 */
	public boolean askTerminate() {
		if (PingEngine.isRunning()) {
			pingDialog = Alerts.question("A Ping Test is still running. Do you still want to exit the app?", "Test Running" , this, true, "Yes", this,
					"No", this, "", null);
			return false;
		} else if (timerRunning && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("checkSMSAsk", false)) {
			exitDialog = Alerts.question("Do you also wish to shutdown the SMS polling task?", "SMS is being Polled", this, true, "Yes", this,
					"No", this, "", null);
			return false;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		try {
			// The first Back closes an open drawer. Otherwise call details are cleared and
			// defaults reset; with DIDs loaded the home screen is brought forward and the activity
			// stays alive, without DIDs it finishes. An administrator is logged out either way.
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
			    SystemTypes.getInstance().details.clear();
			    CallListActivity.getDefaults();
			    CallRecordingsActivity.getDefaults();
			    if (SystemTypes.getInstance().dids.size() > 0) {
			        Intent intent = new Intent(Intent.ACTION_MAIN);
			        intent.addCategory(Intent.CATEGORY_HOME);
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			        startActivity(intent);
			    }
				logout(true);
			    if (SystemTypes.getInstance().dids.size() == 0) {
				    finish();
			    }
			}
		} catch (Exception e) {
			try {
			    finish();
			} catch (Exception ignored) {}
		}
	}

    
    /**
     * The registration travels through the static field rather than the intent;
     * FLAG_ACTIVITY_NEW_TASK is set because the start uses the application context.
     */
    public void showDetails(RegistrationStatus registration, String description, Activity activity) {
    	currentRegistration = registration;
		Intent intent = new Intent(getApplicationContext(), RegisteredActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("account", description);
		startActivity(intent);
        OS.enterAnimation(activity);
    }

	private void finishBackup(Uri uri) {
		try {
			OutputStream out = getContentResolver().openOutputStream(uri);
			OutputStreamWriter writer = new OutputStreamWriter(out);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			JSONObject backup = new JSONObject();
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				String key = entry.getKey();
				if (!key.contains("Cache") && !key.contains("Segments")) {
					Object value = entry.getValue();
					if (value instanceof HashSet) {
						// String sets are stored as a marker followed by DEL-separated members
						Set<?> set = (Set<?>)value;
						StringBuffer buffer = new StringBuffer();
						buffer.append("~~~~");
						Iterator<?> iterator = set.iterator();
						while (iterator.hasNext()) {
							buffer.append('\u007f');
							buffer.append(iterator.next());
						}
						backup.put(key, buffer.toString());
						continue;
					}
					backup.put(key, entry.getValue());
				}
			}
			writer.write(backup.toString());
			writer.flush();
			writer.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Msg.print("Backup Error: %0", e.getMessage());
		}
	}

	/**
	 * Reads one JSON line as written by finishBackup and replaces every preference; the editor's
	 * clear and puts take effect only at commit, so a parse failure leaves the old preferences in
	 * place.
	 */
	private void finishRestore(Uri uri, final boolean setup) {
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(uri);
			InputStreamReader ir = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(ir);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.clear();
			String line = br.readLine();
			JSONObject backup = new JSONObject(line);
			Iterator<String> keys = backup.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = backup.get(key);
				if (value instanceof String) {
					String str = (String)value;
					if (str.startsWith("~~~~")) {
						Set<String> set = new HashSet<String>();
						if (str.length() > 4) {
							String members = str.substring(5);
							String[] parts = members.split(String.valueOf('\u007f'));
							for (int i = 0;i < parts.length;i++) {
								set.add(parts[i]);
							}
						}
						editor.putStringSet(key, set);
						continue;
					}
					editor.putString(key, (String)value);
					continue;
				}
				if (value instanceof Integer) {
					editor.putInt(key, (Integer)value);
					continue;
				}
				if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean)value);
					continue;
				}
				if (value instanceof Float) {
					editor.putFloat(key, (Float)value);
					continue;
				}
				if (value instanceof Long) {
					editor.putLong(key, (Long)value);
				}
			}
			editor.commit();
			br.close();
			in.close();
			// Half a second later, on the main thread, a setup restore rebuilds the account list
			// and applies the settings, while a normal restore opens the first account.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (setup) {
						SystemTypes.getInstance().accounts = new AccountCollection();
						saveChanges();
					} else {
						accountSelected(SystemTypes.getInstance().accounts.getAccount(0), 0);
					}
				}
			}, 500);
		} catch (Exception e) {
			e.printStackTrace();
			Msg.print("Restore Error: %0", e.getMessage());
		} finally {
			// The restore counts as a server action even when it fails, so testAPIHit throttles
			// the next one.
			setAPIHit();
			try {
				if (in != null) in.close();
			} catch (Exception e) {}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks do nothing; 6666 follows the account editor and reopens the chooser.
		if (requestCode == 1111) {
			if (resultCode != RESULT_CANCELED) {
				finishBackup(data.getData());
			}
		} else if (requestCode == 1112) {
			if (resultCode != RESULT_CANCELED) {
				finishRestore(data.getData(), false);
			}
		} else if (requestCode == 1113) {
			if (resultCode != RESULT_CANCELED) {
				finishRestore(data.getData(), true);
			}
		} else if (requestCode == 6666) {
			selectAccount();
		}
		// Every result except settings (6161) runs completeLogin, which finishes the activity when
		// no credentials are stored.
		if (requestCode == 6161) {
			redisplayHome();
		} else {
			completeLogin();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void redisplayHome() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		GregorianCalendar today = new GregorianCalendar();
		// Today's date with the time stripped, for an exact comparison with the stored sign-up
		// date.
		Date date = new Date(Converters.stripTime(today.getTime()).getTime());
		readSignUpDate(prefs);
		// a sign-up date equal to today is treated as not set
		if (Values.signUpDate != null && Values.signUpDate.getTime() == date.getTime()) {
			prefs.edit().remove("dateOptionsSignUp").commit();
			Values.signUpDate = null;
		}
		// The drawer is rebuilt for the current rights, as settings may have changed the admin
		// password.
		drawer.restrictRights();
		drawer.fill();
	}

	/**
	 * Ends the activity when both stored credentials are empty, such as after cancelling
	 * first-time setup.
	 */
	private void completeLogin() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		String username = prefs.getString("textOptionsUsername", "");
		String password = prefs.getString("textOptionsPassword", "");
		if (username.length() == 0 && password.length() == 0) {
			finish();
		}
	}
	
	/**
	 * Handles notification taps whether or not a loaded activity exists, and routes SMS and
	 * start-page requests to the live activity or a new launch.
	 */
	public static class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// With no live activity or no loaded main account, the main activity is launched;
				// an SMS without "Go Ahead" goes to InvisibleActivity instead, and with "Go Ahead"
				// the id is passed on and also stored on any existing instance.
				if (getInstance() == null || !SystemTypes.hasInstance() || SystemTypes.getInstance().callAccounts.getMainAccount() == null) {
				    Intent intentNew = new Intent(Intent.ACTION_MAIN);
				    intentNew.setComponent(new ComponentName("com.belsatec.voipconsole","com.belsatec.voipconsole.MainActivity"));
				    intentNew.addCategory(Intent.CATEGORY_LAUNCHER);
				    intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    if (intent.hasExtra("Incoming SMS")) {
				    	if (!intent.hasExtra("Go Ahead")) {
						    intentNew = new Intent(Intent.ACTION_MAIN);
						    intentNew.setComponent(new ComponentName("com.belsatec.voipconsole","com.belsatec.voipconsole.InvisibleActivity"));
						    intentNew.putExtra("Incoming SMS", intent.getIntExtra("Incoming SMS", 0));
							intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							context.startActivity(intentNew);
							return;
				    	} else {
				    		intentNew.putExtra("Incoming SMS", intent.getIntExtra("Incoming SMS", 0));
				    		if (MainActivity.getInstance() != null) {
					    		MainActivity.getInstance().startSMS = true;
					    		MainActivity.getInstance().pendingSMS = intent.getIntExtra("Incoming SMS", 0);
				    		}
				    	}
				    } else {
					    intentNew.putExtra("StartPage", intent.getStringExtra("StartPage"));
					    if (MainActivity.getInstance() != null) {
						    MainActivity.getInstance().startPage = intent.getStringExtra("StartPage");
					    }
				    }
			        context.startActivity(intentNew);
				} else {
					// With a loaded activity, a start page is shown at once, "Go Ahead" opens the
					// message, and any other SMS goes through InvisibleActivity first.
					if (intent.hasExtra("StartPage")) {
						MainActivity.getInstance().startPage = intent.getStringExtra("StartPage");
						MainActivity.getInstance().launchStartPage();
					} else if (intent.hasExtra("Go Ahead")) {
						MainActivity.getInstance().showNewSMS(intent.getIntExtra("Incoming SMS", 0));
					} else {
					    Intent intentNew = new Intent(Intent.ACTION_MAIN);
					    intentNew.setComponent(new ComponentName("com.belsatec.voipconsole","com.belsatec.voipconsole.InvisibleActivity"));
					    intentNew.putExtra("Incoming SMS", intent.getIntExtra("Incoming SMS", 0));
						intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						context.startActivity(intentNew);
					}
				}
			} catch (SecurityException ignored) {
			}
		}
	}
	
  	/**
  	 * Accepts the broadcast only when the first space-separated token of the "response" extra
  	 * equals Values.vrr, the key sent in sendKey; then it stores that token in Values.ver, sets
  	 * the Pro title and applies the held reseller preference.
  	 */
  	public class LicenseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
	        if (data != null) {
	        	String s = data.getString("response");
	        	if (s == null) {
	        		return;
	        	}
	            String[] vers = s.split(" ");
	            String ver = vers[0].trim();
	            if (Values.vrr == null || !ver.equals(Values.vrr)) {
	            	return;
	            }
	            setTitle("VoIP.ms\nConsole Pro");
	            Values.ver = ver;
	            Values.useResellerAPI = pendingUseReseller;
			    drawer.showReseller();
	        }
		}
	}
  	
	/**
	 * A match with the stored admin password grants administrator rights and rebuilds the drawer,
	 * rows and menu; the keyboard is hidden and the dialog closed either way, then "Incorrect
	 * Password" shows if rights are still missing.
	 */
	private void login() {
		final AlertDialog dialog = Alerts.question("", "Login as Administrator", MainActivity.this, R.layout.popup_login, true, "OK", null, "Cancel", null, "", null);
		final EditText editPassword = (EditText)dialog.findViewById(R.id.editAdminPassword);
	    OS.showKeyboard(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	    String adminPassword = prefs.getString("textOptionsAdminPassword", "");
	    	    String entered = editPassword.getText().toString();
			    if (entered.equals(adminPassword)) {
			    	SystemTypes.getInstance().rights.administrator = true;
			    	drawer.restrictRights();
				    drawer.fill();
			    	redrawMainScreen(true);
				    setupForRights();
			    }
	            OS.hideKeyboard(editPassword);
				dialog.dismiss();
			    if (!SystemTypes.getInstance().rights.administrator) {
			        Alerts.ok("Incorrect Password", "Login as Administrator", MainActivity.this);
			    }
            }
	    });
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OS.hideKeyboard(editPassword);
			    dialog.dismiss();
            }
	    });
	}
	
	/**
	 * Acts only when an admin password exists, since without one every user is an administrator;
	 * update also redraws the rows.
	 */
	private void logout(boolean update) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    boolean showDiagnostics = prefs.getString("textOptionsAdminPassword", "").length() > 0;
	    if (showDiagnostics) {
		    SystemTypes.getInstance().rights.administrator = false;
		    drawer.restrictRights();
		    drawer.fill();
	    	setupForRights();
		    if (update) {
		        redrawMainScreen(true);
		    }
	    }
	}
	
	public void setupForRights() {
        setupMenuForRights();
	}

	/**
	 * Unlike fillRemainder, which only shows items, this both shows and hides each item from the
	 * current rights; nothing happens before the menu is created.
	 */
	public void setupMenuForRights() {
		if (optionsMenu != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    boolean showRecordings = prefs.getBoolean("checkShowRecordings", true);
			optionsMenu.findItem(R.id.action_call_list).setVisible(SystemTypes.getInstance().rights.getRights(5) != 0);
			optionsMenu.findItem(R.id.action_call_recordings).setVisible(showRecordings && SystemTypes.getInstance().rights.getRights(6) != 0);
			optionsMenu.findItem(R.id.voicemail_list).setVisible(SystemTypes.getInstance().vmSyncsComb.anySelected() && SystemTypes.getInstance().rights.getRights(17) != 0);
		}
	}

	public void updateAccounts() {
	    // Drawer item 43 (select account) is visible only with more than one account.
	    drawer.setVisible(SystemTypes.getInstance().accounts.size() > 1, 43);	
	    drawer.fill();
		redrawMainScreen(true);
	}
	
	/**
	 * Unthrottled chooser used at startup; selectAccount below goes through testAPIHit first.
	 */
	private void selectAccountNow() {
		new SelectAccount(this, false, "", 0);	
	}
	
	private void selectAccount() {
		if (testAPIHit()) {
			new SelectAccount(this, false, "", 0);
		}	
	}

	@Override
	public void accountSelected(Account item, int subAccountID) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("currentAccount", item.name);
	    editor.putString("textOptionsUsername", item.email);
	    editor.putString("textOptionsPassword", item.password);
	    editor.commit();
		Credentials.name = item.name;
		SystemTypes.getInstance().accounts.currentAccount = item;
		openAccount(item.email, item.password);
    	elements = new MainScreenElements();
    	refresh();
    	setAPIHit();
	}
	
	/**
	 * Refuses under 27 seconds since the last action, but the wait shown counts to 30; e.g. 10
	 * seconds elapsed asks for 20 more.
	 */
	public boolean testAPIHit() {
	    Date latest = new Date();
	    long diff = (latest.getTime() - lastAPIHit.getTime()) / 1000;
	    if (diff < 27) {
	        Alerts.ok("Please wait a further " + (30 - diff) + " seconds before trying again. Hitting up the server too frequently will lock you for for a full minute", "Please Wait", this);
	    	return false;
	    }
	    return true;
	}
	
	public void setAPIHit() {
	    lastAPIHit = new Date();
	}

	/**
	 * Null before onCreate and after onDestroy, which NotificationReceiver checks before using it.
	 */
	public static MainActivity getInstance() {
		return instance;
	}
}
