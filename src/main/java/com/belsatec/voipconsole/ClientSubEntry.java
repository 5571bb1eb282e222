/*
 * Builds the editor screen for one client's sub-account association: the sub account, the package,
 * the next billing date and, for new entries only, a charge-setup checkbox. Each change listener
 * copies the picked value into the shared ClientSubAccount, marks it for resending and calls
 * updateOurselves. The sub account listener also keeps the fragment's connections map in step by
 * dropping the old id and adding the new one. confirmValidity rejects a missing sub account,
 * package or date, or a past date, and resetValues restores the copy taken at construction.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class ClientSubEntry extends MultipleBase {
	private ListPreference listClientSubAccount = null;
	private ListPreference listClientPackage = null;
	private DatePreference dateClientNextBilling = null;
	private CheckBoxPreference checkClientChargeSetup = null;
	private Preference prefClientDelete = null;
	
	private ClientEditorFragment clientFragment = null;
	
	private SimpleDateFormat format = null;
	
	private ClientSubAccount subAccount = null;
	/**
	 * Snapshot taken in the constructor, so resetValues can undo every edit made to subAccount.
	 */
	private ClientSubAccount originalSubAccount = null;
	
	public ClientSubEntry(PreferenceCategory category,Preference parent,EditorFragment fragment,DeleteListener listener,boolean newPiece,ClientSubAccount subAccount) {
		super(category,parent,fragment,listener,newPiece);
		this.clientFragment = (ClientEditorFragment)fragment;
		
		this.subAccount = subAccount;
		this.originalSubAccount = new ClientSubAccount(subAccount);
	}

	public ClientSubEntry() { super(); }
	
	protected void initialize() {
		super.initialize();
		
		// The date change listener parses newValue with this pattern, so the date preference must
		// report its text in the same form.
		this.format = new SimpleDateFormat("dd-MMM-yyyy");
		
		this.listClientSubAccount = this.getNewList("Sub Account", "listClientSubAccount");
		this.listClientPackage = this.getNewList("Package", "listClientPackage");
		this.dateClientNextBilling = this.getNewDate("Next Billing Date", "dateClientNextBilling", true, true);
		this.checkClientChargeSetup = this.getNewCheckBox("Charge Setup", "checkClientChargeSetup");
		this.checkClientChargeSetup.setSummary(R.string.string_charge_setup);
		
		// Charge setup only applies when the association is being created, so existing entries
		// lose the checkbox.
		if(!this.newPiece) this.screen.removePreference(this.checkClientChargeSetup);

		this.getNewCategory("Options");
		this.prefClientDelete = this.getNewPreference("Remove this Member", "prefClientDelete");
		
		// Refill the sub account list whenever the screen is clicked
		this.screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Returning false leaves the click unhandled, so the default click handling still
				// runs after the list is refilled.
				SystemTypes.getInstance().callAccounts.fillPreferenceAlreadyConnect(listClientSubAccount, subAccount.subAccountName, subAccount.subAccountId, clientFragment.connections);

				return false;
			}
		});
		
		this.listClientSubAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The old summary holds the previously chosen name, which is used to free that sub
				// account's id in connections before the new one is recorded.
				String previousSummary = preference.getSummary().toString();
				
				preference.setSummary(newValue.toString());
				
				SubAccount previous = SystemTypes.getInstance().callAccounts.getSubAccountByName(previousSummary);
				if (previous != null)
					clientFragment.connections.remove(Integer.valueOf(previous.id));
				
				SubAccount current = SystemTypes.getInstance().callAccounts.getSubAccountByName(newValue.toString());
				if (current != null) {
					clientFragment.connections.put(current.id, true);
					subAccount.subAccountId = current.id;
					subAccount.subAccountName = SystemTypes.getInstance().callAccounts.find(current.name);
				} else {
					subAccount.subAccountId = 0;
					subAccount.subAccountName = "";
				}
				
				updateOurselves();
				subAccount.needsResending = true;
				
				return true;
			}
		});
		
		this.listClientPackage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				
				Package pack = (Package)SystemTypes.getInstance().packages.getObjectByName(newValue.toString());
				if (pack != null) {
					subAccount.packageId = pack.id;
					subAccount.packageName = newValue.toString();
				} else {
					// Id 0 marks the package as unassigned for confirmValidity.
					subAccount.packageId = 0;
					subAccount.packageName = "";
				}
				
				updateOurselves();
				subAccount.needsResending = true;
				
				return true;
			}
		});
		
		this.dateClientNextBilling.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Text that fails to parse leaves nextBilling unchanged, but the entry is still
				// updated and marked for resending.
				try {
					subAccount.nextBilling = format.parse(newValue.toString());
				} catch (ParseException e) { }
				
				updateOurselves();
				subAccount.needsResending = true;
				
				return true;
			}
		});

		this.checkClientChargeSetup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {	
				// A checkbox passes its new state as a Boolean, so comparing its text with "true"
				// yields the flag.
				subAccount.chargeSetup = newValue.toString().equalsIgnoreCase("true");
				subAccount.needsResending = true;
				
				updateOurselves();
				
				return true;
			}
		});

		this.prefClientDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				askDelete("Client Sub Account Association");
				
				return true;
			}
		});

		this.beginDialog();
	}

	/**
	 * The list summary is the chosen sub account name, set by the change listener.
	 */
	protected String getSummary() { return this.listClientSubAccount.getSummary().toString(); }
	protected String getTitle() { return "Client Sub Account"; }
	
	protected void assignValuesToControls(SharedPreferences.Editor editor) {
		SystemTypes.getInstance().callAccounts.fillPreferenceAlreadyConnect(this.listClientSubAccount, subAccount.subAccountName, subAccount.subAccountId, clientFragment.connections);
		SystemTypes.getInstance().packages.fillPreference(this.listClientPackage, subAccount.packageId);
		this.dateClientNextBilling.setDate(subAccount.nextBilling);
	}

	protected void updateOurselves(SharedPreferences.Editor editor) {
		// Only the billing date text goes to the editor; the other values are held in subAccount.
		editor.putString("dateClientNextBilling", this.dateClientNextBilling.getSummary().toString());
	}
	
	protected void updateParentCommit(SharedPreferences prefs) {
		// Once committed, the association is no longer treated as new.
		this.subAccount.newPiece = false;
	}

	@Override
	public boolean confirmValidity() {
		if (this.subAccount.subAccountId == 0) {
			this.tester.showError("You must assign a Sub Account");
			return false;
		}
		
		if (this.subAccount.packageId == 0) {
			this.tester.showError("You must assign a Package");
			return false;
		}

		// A date equal to DatePreference's default calendar means the user never picked one.
		if ((this.subAccount.nextBilling.getTime()) == (DatePreference.defaultCalendar().getTime().getTime())) {
			this.tester.showError("You must assign a Next Billing Date");
			return false;
		}
		
		GregorianCalendar current = new GregorianCalendar();
		// Rebuilds today at midnight, so a billing date of today at 00:00 passes while any time on
		// an earlier day fails.
		current = new GregorianCalendar(current.get(GregorianCalendar.YEAR), current.get(GregorianCalendar.MONTH), current.get(GregorianCalendar.DATE));
		if (this.subAccount.nextBilling.getTime() < current.getTime().getTime()) {
			this.tester.showError("Next Billing Date must not be in the past");
			return false;
		}
		
		return super.confirmValidity();
	}

	@Override
	protected void resetValues() {
		// Copies the snapshot back over the live object before the base class resets the controls.
		this.subAccount.copy(this.originalSubAccount);
		
		super.resetValues();
	}
}
