/*
 * Holds one shared set of the console's data collections and choice lists. getInstance creates it
 * lazily, running init to build the request-filled collections and then postCreate to build the
 * lists whose entries are fixed in code. Screens get data through getObject or lookup, which
 * answer from a collection that reports itself valid or else start a request on it. clear empties
 * cached contents but keeps the same objects, while clearInstances drops the whole instance so the
 * next getInstance builds it anew. The class also derives the shared text colours from a default
 * colour and keeps the SMS start date, raised to the sign-up date when earlier.
 */
package com.belsatec.voipconsole;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemTypes {
	/**
	 * Each collection below is created in init or postCreate if this class assigns it at all; any
	 * field not assigned here stays null.
	 */
	public RateCenterCollection rateCenters;
	public FilterActionCollection actions;
	public FilterColorCollection colors;
	public AvailableDIDCollection availableDIDs;
	public LastMonthCollection lastMonth;
	public InternationalCityCollection intlCities;
	public SearchTollFreeCollection tollFrees;
	public SearchVanityCollection vanities;
	public HuntingMemberCollection membersHunting;
	public PhoneGroupCollection phoneGroup;
	public SMSUnreadIDCollection unreadSMS;
	public ClientCollection clients;
	public PackageCollection packages;
	public TransactionCollection charges;
	public TransactionCollection deposits;
	public TransactionCollection allTransactions;
	public SystemCollection systems;
	public NoneCollection none;
	public VoicemailFolderCollection folders;
	public ParticipantCollection participants;
	public ConferenceCollection conferences;
	public SequenceCollection sequences;
	public CallRecordingCollection callRecordings;
	public ParkingCollection parkings;
	public VoicemailLinkCollection vmLinks;
	public VoicemailLinkCollection vmLinksComb;
	public RecordingLinkCollection recLinks;
	public VoicemailSyncCollection vmSyncs;
	public VoicemailSyncCollection vmSyncsComb;
	
	/**
	 * These start as null but init fills all of them except e911Languages before getInstance
	 * returns, so callers going through getInstance see them set; e911Languages is set in
	 * postCreate.
	 */
	public ValueCollection codecs = null;
	public ValueCollection authTypes = null;
	public ValueCollection deviceTypes = null;
	public ValueCollection dtmfModes = null;
	public ValueCollection lockInt = null;
	public ValueCollection musicOnHold = null;
	public ValueCollection nat = null;
	public ValueCollection protocols = null;
	public ValueCollection routes = null;
	public ValueCollection billing = null;
	public ValueCollection timezones = null;
	public ValueCollection languages = null;
	public ValueCollection e911Languages = null;
	public ValueCollection playInstructions = null;
	public ValueCollection ringStrategies = null;
	public ValueCollection vmSetups = null;
	public ValueCollection intlTypes = null;
	public ValueCollection didCountries = null;
	public ValueCollection didProvinces = null;
	public ValueCollection didStates = null;
	public ValueCollection estHoldTimes = null;
	/**
	 * Built in postCreate with an empty name string and fixed entries, like ringOrder,
	 * sequenceTypes, failOvers, areaCodes, e911Countries and ivrTypes.
	 */
	public ValueCollection ratePlans;
	public ValueCollection attachmentFormats = null;
	public ValueCollection clientPackages = null;
	public ValueCollection balanceManagement = null;
	public ValueCollection countries = null;
	public ValueCollection ringOrder;
	public ValueCollection locales = null;
	public ValueCollection sequenceTypes;
	public ValueCollection failOvers;
	public ValueCollection carriers = null;
	public ValueCollection areaCodes;
	public ValueCollection e911AddressTypes = null;
	public ValueCollection e911Countries;
	public ValueCollection ivrTypes;
	
	public AccountBalance balance = null;
	public SubAccountCollection subAccounts = null;
	public VoicemailCollection voicemails = null;
	public DIDCollection dids = null;
	public TimeConditionCollection conditions = null;
	public ForwardCollection forwards = null;
	public SipURICollection uris = null;
	public RecordingCollection recordings = null;
	public CallbackCollection callbacks = null;
	public ServerCollection servers = null;
	public DISACollection disas = null;
	public HuntingCollection huntings = null;
	public FilterCollection filters = null;
	public RouteTypeCollection types;
	public IVRCollection ivrs = null;
	public FilterFormatCollection formats;
	public CallDetailCollection details = null;
	public NameIDCollection nameIDs;
	public RingGroupCollection ringGroups = null;
	public QueueCollection queues = null;
	public DaysOfTheWeekCollection daysOfWeek;
	public PhonebookCollection phonebook = null;
	public SMSCollection sms;
	public SavedSearchCollection searches;
	public SubAccountExtraCollection accountExtras;
	public IncludeCollection includes;
	public RegistrationStatusCollection registrations;
	public CallTypeCollection callTypes;
	public TerminationRateCollection rates;
	public AccessRightsCollection rights = null;
	public AccountCollection accounts = null;
	public CallAccountsCollection callAccounts = null;
	
	public int smsOffset = 0;
	
	/**
	 * The one shared instance; null until the first getInstance and again after clearInstances.
	 */
	private static SystemTypes instance = null;
	/**
	 * Text form of smsBeginDateDate, refreshed by every setSMSDate call; empty until the first
	 * call.
	 */
	private String smsBeginDate = "";
	private Date smsBeginDateDate = null;
	/**
	 * Created in init from Values.formatDate, so setSMSDate depends on init having run.
	 */
	private SimpleDateFormat smsFormat = null;
	public MassMoveStack moveStack = new MassMoveStack();
	
	/**
	 * Private so instances come only from getInstance, which also runs init and postCreate on
	 * them.
	 */
	private SystemTypes() {
	}

	/**
	 * init must run before anything reads the collections, and postCreate then adds the fixed
	 * lists; both run only when no instance exists, so later calls return the same object with its
	 * cached data.
	 */
	public static SystemTypes getInstance() {
		if (instance == null) {
			instance = new SystemTypes();
			instance.init();
			instance.postCreate();
		}
		return instance;
	}
	
	/**
	 * Besides dropping the instance, this resets the other singletons and restart flags named
	 * here, so the next getInstance starts every collection from scratch instead of reusing cached
	 * data.
	 */
	public static void clearInstances() {
		instance = null;
		ClientActivity.clearInstance();
		GeneralPrefsFragment.clearInstance();
		SMSPrefsFragment.clearInstance();
		RestarterActivity.restart = false;
		EditorActivity.restart = false;
	}
	
	/**
	 * Creates the collections filled by requests, plus the SMS date formatter; clear later empties
	 * these same objects rather than recreating them.
	 */
	private void init() {
		codecs = new ValueCollection("getAllowedCodecs", true);
		authTypes = new ValueCollection("getAuthTypes", false);
		deviceTypes = new ValueCollection("getDeviceTypes", false);
		dtmfModes = new ValueCollection("getDTMFModes", true);
		lockInt = new ValueCollection("getLockInternational", true);
		musicOnHold = new ValueCollection("getMusicOnHold", true);
		nat = new ValueCollection("getNAT", true);
		protocols = new ValueCollection("getProtocols", false);
		routes = new ValueCollection("getRoutes", false);
		billing = new ValueCollection("getCallBilling", true);
		timezones = new ValueCollection("getTimezones", true);
		languages = new ValueCollection("getLanguages", true);
		playInstructions = new ValueCollection("getPlayInstructions", true);
		ringStrategies = new ValueCollection("getRingStrategies", true);
		vmSetups = new ValueCollection("getVoicemailSetups", false);
		intlTypes = new ValueCollection("getInternationalTypes", true);
		didCountries = new ValueCollection("getDIDCountries", false);
		didProvinces = new ValueCollection("getProvinces", true, "province", true);
		didStates = new ValueCollection("getStates", true, "state", true);
		estHoldTimes = new ValueCollection("getReportEstimatedHoldTime", true);
		attachmentFormats = new ValueCollection("getVoicemailAttachmentFormats", true);
		clientPackages = new ValueCollection("getClientPackages", true);
		balanceManagement = new ValueCollection("getBalanceManagement", false);
		countries = new ValueCollection("getCountries", true);
		locales = new ValueCollection("getLocales", true);
		carriers = new ValueCollection("getCarriers", true);
		e911AddressTypes = new ValueCollection("e911AddressTypes", true);

		balance = new AccountBalance();
		subAccounts = new SubAccountCollection();
		voicemails = new VoicemailCollection();
		dids = new DIDCollection();
		conditions = new TimeConditionCollection();
		forwards = new ForwardCollection();
		uris = new SipURICollection();
		recordings = new RecordingCollection();
		callbacks = new CallbackCollection();
		servers = new ServerCollection();
		disas = new DISACollection();
		huntings = new HuntingCollection();
		filters = new FilterCollection();
		ivrs = new IVRCollection();
		lastMonth = new LastMonthCollection();
		ringGroups = new RingGroupCollection();
		queues = new QueueCollection();
		phonebook = new PhonebookCollection();
		phoneGroup = new PhoneGroupCollection();
		membersHunting = new HuntingMemberCollection();
		callAccounts = new CallAccountsCollection();
		accounts = new AccountCollection();
		clients = new ClientCollection();
		packages = new PackageCollection();
		rates = new TerminationRateCollection();
		rights = new AccessRightsCollection();
		callTypes = new CallTypeCollection("getCallTypes", true);
		charges = new TransactionCollection("getCharges", true);
		deposits = new TransactionCollection("getDeposits", false);
		allTransactions = new TransactionCollection("", false);
		folders = new VoicemailFolderCollection();
		participants = new ParticipantCollection();
		conferences = new ConferenceCollection();
		sequences = new SequenceCollection();
		callRecordings = new CallRecordingCollection();
		parkings = new ParkingCollection();
		vmLinks = new VoicemailLinkCollection("VoicemailLinks");
		vmLinksComb = new VoicemailLinkCollection("voicemailCombinations");
		recLinks = new RecordingLinkCollection();
		vmSyncs = new VoicemailSyncCollection(false);
		vmSyncsComb = new VoicemailSyncCollection(true);
		details = new CallDetailCollection(null);
		sms = new SMSCollection(unreadSMS, null);
		smsFormat = new SimpleDateFormat(Values.formatDate);
	}
	
	/**
	 * Public, so calling it again replaces each of these collections with a new one holding only
	 * its fixed entries; clear never touches them, so their entries survive it.
	 */
	public void postCreate() {
		systems = new SystemCollection();
		none = new NoneCollection();
		types = new RouteTypeCollection();
		formats = new FilterFormatCollection();
		nameIDs = new NameIDCollection();
		daysOfWeek = new DaysOfTheWeekCollection();
		actions = new FilterActionCollection();
		colors = new FilterColorCollection();
		searches = new SavedSearchCollection();
		accountExtras = new SubAccountExtraCollection();
		includes = new IncludeCollection();
		registrations = new RegistrationStatusCollection();
		ratePlans = new ValueCollection("", false);
		// ratePlans holds numbered ObjectBase members (1 and 2), while the lists below use addItem
		// with a string key and a display label.
		ratePlans.addMember(new ObjectBase(1, "Per Minute (Incoming)"));
		ratePlans.addMember(new ObjectBase(2, "Flat Rate (Incoming)"));
		ringOrder = new ValueCollection("", true);
		ringOrder.addItem("follow", "Follow Order");
		ringOrder.addItem("random", "Random Order");
		sequenceTypes = new ValueCollection("", true);
		sequenceTypes.addItem("dtmf", "DTMF");
		sequenceTypes.addItem("sms", "SMS");
		sequenceTypes.addItem("rec", "Recording");
		failOvers = new ValueCollection("", true);
		failOvers.addItem("callback", "Callback");
		failOvers.addItem("system:hangup", "Hangup");
		failOvers.addItem("vm", "Voicemail");
		areaCodes = new ValueCollection("", false);
		areaCodes.addItem("800", "800");
		areaCodes.addItem("833", "833");
		areaCodes.addItem("844", "844");
		areaCodes.addItem("855", "855");
		areaCodes.addItem("866", "866");
		areaCodes.addItem("877", "877");
		areaCodes.addItem("888", "888");
		areaCodes.addItem("8**", "8**");
		e911Countries = new ValueCollection("", true);
		e911Countries.addItem("US", "United States");
		e911Countries.addItem("CA", "Canada");
		e911Languages = new ValueCollection("", true);
		e911Languages.addItem("EN", "English");
		e911Languages.addItem("FR", "French");
		ivrTypes = new ValueCollection("", true);
		ivrTypes.addItem("d", "Digits");
		ivrTypes.addItem("t", "Timeout");
		ivrTypes.addItem("i", "Invalid Response");
	}
	
	/**
	 * Same as clear(true), which also empties dids.
	 */
	public void clear() {
		clear(true);
	}
	/**
	 * Empties contents while keeping the same collection objects, so references held elsewhere
	 * still point at live collections; false keeps dids. The postCreate lists and some init
	 * collections, such as languages, countries, carriers and didStates, are left unchanged.
	 */
	public void clear(boolean clearDids) {
		if (clearDids) dids.clear();
		codecs.clear();
		authTypes.clear();
		deviceTypes.clear();
		dtmfModes.clear();
		lockInt.clear();
		musicOnHold.clear();
		nat.clear();
		protocols.clear();
		routes.clear();
		billing.clear();
		callTypes.clear();
		timezones.clear();
		balance.clear();
		voicemails.clear();
		conditions.clear();
		forwards.clear();
		uris.clear();
		recordings.clear();
		callbacks.clear();
		servers.clear();
		disas.clear();
		huntings.clear();
		filters.clear();
		ivrs.clear();
		details.clear();
		lastMonth.clear();
		ringGroups.clear();
		callAccounts.clear();
		subAccounts.clear();
		queues.clear();
		phonebook.clear();
		phoneGroup.clear();
		intlTypes.clear();
		if (sms != null) sms.clear();
		membersHunting.clear();
		callAccounts.clear();
		clients.clear();
		packages.clear();
		charges.clear();
		deposits.clear();
		allTransactions.clear();
		folders.clear();
		participants.clear();
		conferences.clear();
		sequences.clear();
		callRecordings.clear();
		locales.clear();
		e911AddressTypes.clear();
	}
	
	/**
	 * A collection already reporting valid calls the listener at once, on this thread. Otherwise
	 * the listener is added to the collection before newTask and request(true) start loading, so
	 * it is registered before the request begins.
	 */
	public void getObject(CollectionBase object, CollectionListener listener) {
		if (object.isValid()) {
			listener.requestSucceeded(object);
		} else {
			object.addListener(listener);
			object.newTask();
			object.request(true);
		}
	}
	
	/**
	 * Turns a routing string of the form type:value into display text. With Type true the kind
	 * name is prefixed; for example "vm:101" with voicemails loaded gives "Voicemail: " plus
	 * whatever voicemails.find("101") returns.
	 */
	public String lookup(String id, CollectionListener listener, boolean Type, boolean includeSubAccount) {
		// Any id without a colon returns "Unknown" before any parsing.
		if (id.indexOf(":") < 0)
			return "Unknown";
		// A trailing colon gets "-" appended, for example "vm:" becomes "vm:-", so the value part
		// handed to RoutingParts is "-" rather than empty.
		if (id.endsWith(":"))
			id += "-";
		RoutingParts parts = new RoutingParts(id);
		String Name = "";
		// Account values are shown directly, without any collection lookup.
		if (parts.type.equals("account")) {
			if (Type) 
				return "Account: " + parts. value;
			else
				return parts.value;
		}
		// Each type picks its collection and label. prot, auth, device, route and none set no
		// label, so with Type true their text begins with ": ".
		CollectionBase c = null;
		if (parts.type.equals("vm")) {
			c = voicemails;
			Name = "Voicemail";
		} else if (parts.type.equals("grp")) {
			c = ringGroups;
			Name = "Ring Group";
		} else if (parts.type.equals("queue")) {
			c = queues;
			Name = "Queue";
		} else if (parts.type.equals("tc")) {
			c = conditions;
			Name = "Time Condition";
		} else if (parts.type.equals("fwd")) {
			c = forwards;
			Name = "Forward";
		} else if (parts.type.equals("sip")) {
			c = uris;
			Name = "Sip URI";
		} else if (parts.type.equals("recording")) {
			c = recordings;
			Name = "Recording";
		} else if (parts.type.equals("cb")) {
			c = callbacks;
			Name = "Callback";
		} else if (parts.type.equals("pop")) {
			c = servers;
			Name = "POP";
		} else if (parts.type.equals("disa")) {
			c = disas;
			Name = "DISA";
		} else if (parts.type.equals("hunt")) {
			c = huntings;
			Name = "Hunting";
		} else if (parts.type.equals("music")) {
			c = musicOnHold;
			Name = "Music";
		}
		else if (parts.type.equals("sys")) {
			// System targets skip any collection and are only recased, so a value of "HANGUP"
			// gives "Hangup".
			String first = parts. value.substring(0, 1).toUpperCase();
			return first + parts.value.substring(1).toLowerCase();
		}
		else if (parts.type.equals("prot")) {
			c = protocols;
		} else if (parts.type.equals("auth")) {
			c = authTypes;
		} else if (parts.type.equals("device")) {
			c = deviceTypes;
		} else if (parts.type.equals("route")) {
			c = routes;
		} else if (parts.type.equals("ivr")) {
			c = ivrs;
			Name = "IVR";
		} else if (parts.type.equals("sequence")) {
			c = sequences;
			Name = "Sequence";
		} else if (parts.type.equals("callRecording")) {
			c = callRecordings;
			Name = "Call Recording";
		} else if (parts.type.equals("none")) {
			c = none;
		} else if (parts.type.equals("filter")) {
			c = filters;
			Name = "Filter";
		} else {
			c = null;
		}
		// Unrecognised types return the id itself, including any "-" added above.
		if (c == null)
			return id;
		// An unloaded collection starts a request with the caller's listener, and the raw value is
		// returned in place of the looked-up name.
		if (!c.isValid()) {
			c.newTask();
			c.request(listener);
			if (Type)
				return Name + ": " + parts.value;
			else
				return parts.value;
		}
		// A loaded collection resolves the value to its display text through find.
		if (Type)
			return Name + ": " + c.find(parts.value);
		else
			return c.find(parts.value);
	}
	
	/**
	 * The match is exact and case-sensitive; any other name returns null, so callers must handle
	 * null.
	 */
	CollectionBase getCollectionFromClassName(String className) {
		CollectionBase col = null;
		if (className.equals("DID")) col = dids;
		else if (className.equals("Parking")) col = parkings;
		else if (className.equals("Filter")) col = filters;
		else if (className.equals("SubAccount")) col = subAccounts;
		else if (className.equals("FilterAction")) col = actions;
		else if (className.equals("Voicemail")) col = voicemails;
		else if (className.equals("RingGroup")) col = ringGroups;
		else if (className.equals("Forward")) col = forwards;
		else if (className.equals("Callback")) col = callbacks;
		else if (className.equals("DISA")) col = disas;
		else if (className.equals("Hunting")) col = huntings;
		else if (className.equals("Queue")) col = queues;
		else if (className.equals("Recording")) col = recordings;
		else if (className.equals("IVR")) col = ivrs;
		else if (className.equals("Sequence")) col = sequences;
		else if (className.equals("SipURI")) col = uris;
		else if (className.equals("TimeCondition")) col = conditions;
		else if (className.equals("Phonebook")) col = phonebook;
		else if (className.equals("PhoneGroup")) col = phoneGroup;
		else if (className.equals("Participant")) col = participants;
		else if (className.equals("Client")) col = clients;
		else if (className.equals("Package")) col = packages;
		else if (className.equals("Conference")) col = conferences;
		return col;
	}
	
	/**
	 * Stores the raw colour and derives Values.textColor from it, always with alpha 255. When the
	 * brightest channel exceeds 160, all three channels are scaled so that channel reaches 255:
	 * (200,100,50) uses factor 1.275 and gives (255,127,63). A brightest channel from 96 to 160
	 * keeps the colour as is.
	 */
	public static void setDefaultTextColor(int color) {
		Values.defaultTextColor = color;
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		int max = 0;
		if (r > max) max = r;
		if (g > max) max = g;
		if (b > max) max = b;
		if (max > 160) {
			double factor = 255d / max;
			r = (int)((double) r * factor);
			g = (int)((double) g * factor);
			b = (int)((double) b * factor);
			// The clamps keep each channel within 0–255 after the double-to-int scaling.
			if (r > 255) r = 255;
			if (g > 255) g = 255;
			if (b > 255) b = 255;
		} else if (max < 96) {
			// When the brightest channel is under 96, only the green and cyan accents change, to
			// the darker (0,128,0) and (0,128,128); the text colour keeps its channels.
			Values.textColorGreen = Color.argb(255, 0, 128, 0);
			Values.textColorCyan = Color.argb(255, 0, 128, 128);
		}
		Values.textColor = Color.argb(255, r, g, b);
	}
	
	/**
	 * A date earlier than the sign-up date is raised to it, so the SMS start never precedes
	 * sign-up. The sign-up time is copied into a new Date so the two fields share no object. With
	 * no sign-up date, the given date is used as is.
	 */
	public void setSMSDate(Date d) {
		if (Values.signUpDate != null && d.getTime() < Values.signUpDate.getTime()) {
			smsBeginDateDate = new Date(Values.signUpDate.getTime());
		} else {
			smsBeginDateDate = d;
		}
		smsBeginDate = smsFormat.format(smsBeginDateDate);
		
	}
	
	/**
	 * Lets callers test for an instance without getInstance creating one.
	 */
	public static boolean hasInstance() {
		return instance != null;
	}
	
	public String getSMSDate() {
		return smsBeginDate;
	}
	
	/**
	 * null until setSMSDate is first called; it returns the stored Date object itself.
	 */
	public Date getSMSDateDate() {
		return smsBeginDateDate;
	}
}
