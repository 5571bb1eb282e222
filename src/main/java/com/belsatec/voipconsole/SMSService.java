/*
 * A background service that polls the SMS web API on a Timer for one account and alerts the user
 * about new received messages through a notification, a sound and an optional popup window.
 * onCreate builds the account's collections and loads DIDs through PrerequisitesTask, and
 * prerequisitesMet then starts the timer at the normal or boost interval. Each tick sends a
 * request limited by the sentSMS count, and requestSucceeded handles the reply in two phases. The
 * initialRequest flag records which phase the next reply belongs to. First it probes whether the
 * first received message is newer than lastSMSID; if so it re-requests from lastSMSDate, and on
 * that reply it collects unread messages, joins multi-part ones and advances lastSMSID and
 * lastSMSDate.
 */
package com.belsatec.voipconsole;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SMSService extends Service implements CollectionListener, PrerequisitesListener {

	private final IBinder binder = new LocalBinder();
	private Timer timer = null;
	private TimerTask task = null;
	/**
	 * Interval in minutes last applied through onStartCommand, -1 until then; while it is -1 no
	 * boost interval (which must be >= 0) is smaller, so activateBoost does nothing.
	 */
	private long currentInterval = -1;
	public SMSUnreadIDCollection unreadSMS = null;
	public SMSCollection sms = null;
	/**
	 * True means the next reply is a probe; false means it is the full fetch to be processed.
	 */
	private boolean initialRequest = true; 
	private SMSBooster boost = null;
	private Ringtone ringtone = null;
	public Account account = null;
	private DIDCollection dids = null;
	private IncludeCollection includes = null;
	
	private static SMSService instance;
	public static int NOTIFICATION_ID = 4243;
	
	@Override
	public void onCreate() {
    	OS.setAppContext(getApplicationContext());
		super.onCreate();
		instance = this;
		SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// The account name defaults to the empty string when no account has been chosen.
    	setAccount(store.getString("smsAccount", ""), false);
		boost = new SMSBooster();
		MainActivity.readCredentials();
		PrerequisitesTask prereqs = new PrerequisitesTask(this);
		prereqs.add(dids);
		prereqs.execute();
	}

	/**
	 * Rebuilds every account-bound collection; unreadSMS must exist before sms, which takes it.
	 * With startRead, polling stops first and restarts only after DIDs load, through
	 * prerequisitesMet.
	 */
	public void setAccount(String accountName, boolean startRead) {
		if( startRead ) killTimer();
		account = new AccountCollection().getAccount(accountName);
		dids = new DIDCollection(account);
		includes = new IncludeCollection(account.getFullName("IncludedObjects"));
		unreadSMS = new SMSUnreadIDCollection(account);
		sms = new SMSCollection(unreadSMS, account);
		if( startRead ) {
			PrerequisitesTask prereqs = new PrerequisitesTask(this);
			prereqs.add(dids);
			prereqs.execute();
		}
	}
	
	public void updateAccount(boolean allAccounts) {
		boolean changed;
		if( allAccounts ) changed = SystemTypes.getInstance().accounts.isCurrent(account);
		else changed = SystemTypes.getInstance().accounts.currentAccount.isSameAccount(account);
		// When the check passes, the same account is reloaded by name and polling restarts.
		if( changed ) setAccount(account.name, true);
	}

	public void prerequisitesMet(boolean success) {
		SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The interval preference is in minutes, default 120, so the normal timer period is
		// 120*60*1000 = 7,200,000 ms; a non-numeric value makes parseLong throw.
		long interval = Long.parseLong(store.getString("listSMSInterval", "120"));
		if( store.getBoolean("checkSMSPoll", false) ) {
			if( boost.isRunning() ) startTimer(boost.getTimerInterval());
			else startTimer(interval * 60 * 1000);
		}
	}
	
	/**
	 * A boost starts only when it is enabled, its interval is >= 0 and below currentInterval, and
	 * its length is positive; for example boost 1 with current 5 and length 10 starts it.
	 */
	public void activateBoost() {
		SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if( store.getBoolean("checkSMSBoost", false) ) {
			long newInterval = Long.parseLong(store.getString("listSMSBoostInterval", "-1"));
			if( newInterval >= 0 ) {
				if( newInterval < currentInterval ) {
					int length = Integer.parseInt(store.getString("listSMSBoostLength", "0"));
					if( length > 0 ) {
						boost = new SMSBooster(length, newInterval);
						startTimer(boost.getTimerInterval());
					}
				}
			}
		}
	}
	
	/**
	 * Kills any existing timer first, so at most one schedule is active; the first run comes after
	 * 100 ms and then every interval ms.
	 */
	private void startTimer(long interval) {
		killTimer();
		task = new TimerTask() {
		    public void run() {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// While a boost runs, each tick advances it; when it ends, the timer is
				// rescheduled at the normal interval and that tick sends nothing. Ticks where
				// next() returns false are skipped.
				if( boost.isRunning() ) {
					boolean boosted = boost.next();
					if( !boost.isRunning() ) {
						long interval = Long.parseLong(settings.getString("listSMSInterval", "120"));
						startTimer(interval * 60 * 1000);
						return;
					} else if( !boosted ) {
						return;
					}
				}
				unreadSMS.load();
				sms.newTask(account);
				// The request limit is the stored sentSMS count, at least 1, and the count is
				// reset to 0 once the request has gone out.
				int limit = settings.getInt("sentSMS", 0);
				if( limit < 1 ) limit = 1;
				settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String defaultDID = settings.getString("defaultDID", "");
				DIDCollection dids = SystemTypes.getInstance().dids;
				Msg.print("Limit = %0", limit);
				sms.addParam("limit", limit);
				String dateString = fixDate(settings.getString("lastSMSDate", ""));
				sms.addParam("from", dateString);
				if( !defaultDID.equals("All") ) sms.addParam("did", defaultDID);
				sms.request(SMSService.this);
				// Marks the coming reply as a probe, so requestSucceeded only compares ids.
				initialRequest = true;
				if( limit > 0 ) settings.edit().putInt("sentSMS", 0).commit();
		    }
		};
		timer = new Timer("SMSChecker", true);
		// The Timer thread is a daemon, so it does not keep the process alive by itself.
		timer.schedule(task, 100, interval);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		settings.edit().putBoolean("smsTimerRunning", true).commit();
	}
	
	@Override
	public void onDestroy() {
		// Teardown errors are swallowed so super.onDestroy still runs.
		try {
			killTimer();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			settings.edit().putBoolean("smsTimerRunning", false).commit();
		} catch(Exception e) {
			// Ignore
		}
		super.onDestroy();
	}

	/**
	 * Clamps the start date to no earlier than 30 days before now: a lastSMSDate 90 days back
	 * becomes today minus 30 in yyyy-MM-dd. Null, empty, or strings that parse to null are
	 * returned unchanged.
	 */
	private String fixDate(String oldDate) {
		if( oldDate != null && oldDate.length() > 0 ) {
			Date date = Converters.getDateFromString("yyyy-MM-dd", oldDate);
			if( date != null ) {
				Date now = new Date();
				Calendar smsDate = Calendar.getInstance();
				smsDate.setTime(date);
				Calendar nowCal = Calendar.getInstance();
				nowCal.setTime(now);
				nowCal.add(Calendar.DAY_OF_MONTH, -30);
				if( nowCal.compareTo(smsDate) > 0 ) {
					Date limitDate = nowCal.getTime();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					oldDate = format.format(limitDate);
				}
			}
		}
		return oldDate;
	}
	
	/**
	 * Works when nothing is scheduled; both fields end up null.
	 */
	private void killTimer() {
		if( task != null ) {
			task.cancel();
			task = null;
		}
		if( timer != null ) {
			timer.purge();
			timer.cancel();
		}
		timer = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			if( intent.hasExtra("interval") ) {
			    long interval = intent.getExtras().getLong("interval");
			    if( interval != currentInterval ) {
				    startTimer(interval * 60 * 1000);
				    currentInterval = interval;
			    }
			}
			if( intent.getBooleanExtra("clearBoost", false) ) {
				boost.clear();
			}
		}
	    return START_STICKY;
	}
	
	/**
	 * Lets clients bound in the same process get the service object directly.
	 */
	public class LocalBinder extends Binder {
		SMSService getService() {
			return SMSService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void requestSucceeded(CollectionBase collection) {
		Msg.print("SMS Read: %0 | Init = %1", sms.size(), initialRequest);
		// With no DIDs loaded yet, the reply is dropped and DIDs are fetched again;
		// prerequisitesMet then restarts polling.
		if( dids.size() == 0 ) {
			PrerequisitesTask prereqs = new PrerequisitesTask(this);
			prereqs.add(dids);
			prereqs.execute();
		} else {
			Msg.print("Size = %0", sms.size());
			if( sms.size() > 0 ) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int lastID = settings.getInt("lastSMSID", 0);
				String lastDate = fixDate(settings.getString("lastSMSDate", ""));
				// Probe phase: only the first incoming message is compared with
				// lastSMSID. Only if it is newer is a full fetch from lastSMSDate sent, with
				// initialRequest false so that reply is processed.
				if( initialRequest ) {
					// Only the first RECEIVED message is compared before the break; the full fetch
					// has no limit and replaces the old results after clear().
					for( int lcv=0; lcv < sms.size(); lcv++ ) {
						if( sms.getSMS(lcv).type == SMS.RECEIVED ) {
							Msg.print("Checking %0 again last read %1", sms.getSMS(lcv).id, lastID);
							if( lastID < sms.getSMS(lcv).id ) {
								String defaultDID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defaultDID", "");
								DIDCollection dids = SystemTypes.getInstance().dids;
								unreadSMS.load();
								sms.clear();
								sms.newTask(account);
								sms.addParam("from", lastDate);
								if( !defaultDID.equals("All") ) sms.addParam("did", defaultDID);
								sms.request(this);
								initialRequest = false;
							}
							break;
						}
					}
				} else {
					ArrayList<String> ids = new ArrayList<String>();
					ArrayList<String> bodys = new ArrayList<String>();
					ArrayList<String> froms = new ArrayList<String>();
					ArrayList<String> dates = new ArrayList<String>();
					ArrayList<String> dids = new ArrayList<String>();
					boolean individual = settings.getBoolean("checkSMSIndividual", false);
					int lastSubID = -1;					
					// After sorting, index 0 is the id that gets stored as lastSMSID.
					sms.postProcess();
					sms.sort();
					// First pass runs forward over unpaged messages, second pass runs backward over paged ones
					for( int extra=0; extra < 2; extra++ ) {
						for( int lcv=extra == 0 ? 0 : sms.size() - 1; extra == 0 ? lcv < sms.size() : lcv >= 0; lcv += extra == 0 ? 1 : -1 ) {
							// Uses this.dids because the local list named dids shadows the field.
							// Only RECEIVED, unread messages on included DIDs are collected.
							DID did = this.dids.FindDIDByRawNumber(sms.getSMS(lcv).did.getRaw());
							SMS smsObj = sms.getSMS(lcv);
							if( includes.isIncluded(did) ) {
								if( smsObj.type == SMS.RECEIVED && smsObj.unread ) {
									if( extra == 0 ) {
										// The forward pass skips ids already in unreadSMS and
										// paged messages. Unless individual is set, consecutive
										// parts with the same non-negative subID are folded into
										// the previous body with the trailing "..." removed: "Hi "
										// then "there..." becomes "Hi there".
										if( !unreadSMS.hasID(smsObj.id) ) {
											if( !SMSCollection.containsPageNumber(smsObj.message) ) {
												if( individual || smsObj.subID < 0 || smsObj.subID != lastSubID ) {
													ids.add(Integer.toString(smsObj.id));
													bodys.add(smsObj.message);
													froms.add(smsObj.contact.getRaw());
													dates.add(Long.toString(smsObj.date.getTime()));
													dids.add(smsObj.did.getRaw());
													lastSubID = smsObj.subID;
												} else {
													String part = smsObj.message;
													if( part.endsWith("...") ) part = part.substring(0, part.length() - 3);
													int pos = bodys.size() - 1;
													part = bodys.get(pos) + part;
													bodys.set(pos, part);
												}
											}
										}
									} else {
										// The backward pass adds each paged message as its own
										// entry.
										if( SMSCollection.containsPageNumber(smsObj.message) ) {
											ids.add(Integer.toString(smsObj.id));
											bodys.add(smsObj.message);
											froms.add(smsObj.contact.getRaw());
											dates.add(Long.toString(smsObj.date.getTime()));
											dids.add(smsObj.did.getRaw());
										}
									}
								}
							}
						}
					}
					// Something was collected, so lastSMSID and lastSMSDate advance. A popup is
					// created only when none is open and both the version check and
					// checkSMSPopupActive pass; WindowType 0 is added when the lock option is off.
					// An open popup gets the messages appended instead, and a notification is
					// always sent.
					if( bodys.size() > 0 ) {
						SharedPreferences.Editor editor = settings.edit();
						Msg.print("Set Last Read SMS ID to %0", sms.getSMS(0).id);
						editor.putInt("lastSMSID", sms.getSMS(0).id);
						Date now = new Date();
						editor.putString("lastSMSDate", Converters.convertDateToVoIPString(now));
						editor.commit();
						SMSPopupWindow window = SMSPopupWindow.getInstance();
						if( window == null ) {
							if( Values.ver.equals(Values.vrr) ) {
								if( settings.getBoolean("checkSMSPopupActive", false) ) {
									Intent intent = new Intent();
									intent.putStringArrayListExtra("IDs", ids);
									intent.putStringArrayListExtra("Bodies", bodys);
									intent.putStringArrayListExtra("Froms", froms);
									intent.putStringArrayListExtra("Dates", dates);
									intent.putStringArrayListExtra("DIDs", dids);
									if( settings.getBoolean("checkSMSPopupLock", false) ) {
										new SMSPopupWindow(intent);
									} else {
										intent.putExtra("WindowType", 0);
										new SMSPopupWindow(intent);
									}
								}
							}
						} else {
							window.addMsgs(ids, bodys, froms, dates, dids);
						}
						sendNotification(bodys, sms.getSMS(0).id);
					} else if( lastID < sms.getSMS(0).id ) {
						SharedPreferences.Editor editor = settings.edit();
						Msg.print("Set Last Read SMS ID to %0", sms.getSMS(0).id);
						editor.putInt("lastSMSID", sms.getSMS(0).id);
						Date now = new Date();
						editor.putString("lastSMSDate", Converters.convertDateToVoIPString(now));
						editor.commit();
					}
				}
			}
		}
	}

	public void requestFailed(CollectionBase collection,String errorMessage, String requestString) {
		Msg.print("SMS Read has Failed: %0", errorMessage);
	}

	/**
	 * Expects at least one body, since get(0) on an empty list throws. Seven bodies show "7 New
	 * SMS Received" with the first 5 as inbox lines. The fixed id replaces earlier notifications,
	 * and FLAG_UPDATE_CURRENT updates the pending intent's extras.
	 */
	public void sendNotification(ArrayList<String> bodys, int smsID) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle("VoIP.ms Console");
		if( bodys.size() > 1 ) {
			builder.setContentText(Msg.format("%0 New SMS Received", bodys.size()));
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			style.setBigContentTitle("VoIP.ms Console");
			for( int lcv=0; lcv < bodys.size() && lcv < 5; lcv++ )  style.addLine(bodys.get(lcv));
			builder.setStyle(style);
		} else {
			builder.setContentText(bodys.get(0));
		}
        Intent myIntent = new Intent(getApplicationContext(), MainActivity.NotificationReceiver.class);
        myIntent.putExtra("Incoming SMS", smsID);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 4342, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);        
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The sound plays only when the popup option is off.
		if( !settings.getBoolean("checkSMSPopupActive", false) ) playRingtone();
	}
	
	/**
	 * Plays the sound by posting a separate sound-only notification, using the ringSMSTone URI or
	 * the default notification sound when it is empty; any exception is printed and ignored.
	 */
	public void playRingtone() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String tone = settings.getString("ringSMSTone", "");
		try {
			Uri uri;
			if( tone.length() > 0 ) uri = Uri.parse(tone);
			else uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSound(uri);
			NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(1234, builder.build());
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public void stopRingtone() {
		if( ringtone != null ) {
			ringtone.stop();
			ringtone = null;
		}
	}
	
	/**
	 * Inflates the popup layout and adds it as an overlay window shown over the lock screen and
	 * turning the screen on; the Cancel button removes it again.
	 */
	public void displayDialog() {
		final WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		final View popupView = View.inflate(getApplicationContext(), R.layout.activity_smspopup, null);
		popupView.setTag("Robin");
		popupView.setClickable(true);
		popupView.setFocusable(true);
		popupView.setFocusableInTouchMode(true);
		popupView.setBackgroundColor(0xFF0000FF);
		Button cancelButton = (Button) popupView.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if( popupView != null && windowManager != null) {
	            	windowManager.removeView(popupView);
	            }
	        }
	    });
		WindowManager.LayoutParams popupWindowParams = new WindowManager.LayoutParams(
		        WindowManager.LayoutParams.WRAP_CONTENT,
		        WindowManager.LayoutParams.WRAP_CONTENT,
		        0,
		        0,
		        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
		        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
		        PixelFormat.RGBA_8888
		);
		windowManager.addView(popupView, popupWindowParams);
		windowManager.updateViewLayout(popupView, popupWindowParams);
	}

	/**
	 * Returns the most recently created service, or null before any onCreate.
	 */
	public static SMSService getInstance() {
		return instance;
	}

}
