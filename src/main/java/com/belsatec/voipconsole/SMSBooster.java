/*
 * Drives a timed burst of SMS actions: on each timer tick, next says whether that tick should act,
 * and getTimerInterval gives the tick length. Every change is written to default
 * SharedPreferences, so the no-argument constructor resumes a run in progress. OS.appContext must
 * be set for this.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SMSBooster {
	private boolean superFast = false;
	private int cycles = 0;
	private int cycleCount = 0;
	private long interval = 0;
	private int index = 0;
	private final boolean[] pattern = new boolean[] { 
			false, false, false, true, true, true, 
			true, false, true, false, true, false, true, false, true  };
	
	public SMSBooster(){
		this.restoreState();
		this.initialize();
	}
	public SMSBooster( int cycles, long interval ){
		this.superFast = interval == 0;
		this.cycles = cycles;
		this.cycleCount = 0;
		this.interval = interval;
		this.index = 0;
		this.initialize();
		this.saveState();
	}
	/**
	 * Resets the fixed super-fast pattern so that ticks 3 to 6, then 8, 10, 12 and 14, are active.
	 */
	private void initialize(){
		for( int i=0; i < 15; i++ ) pattern[i] = false;
		pattern[3] = true;
		pattern[4] = true;
		pattern[5] = true;
		pattern[6] = true;
		pattern[8] = true;
		pattern[10] = true;
		pattern[12] = true;
		pattern[14] = true;		
	}
	/**
	 * Super-fast runs follow the pattern for ticks 1 to 14, then act on ticks 18, 22, 26 and so
	 * on; normal runs act on every tick after the first. Each active tick counts one cycle, and
	 * the tick after the last allowed cycle clears the run and returns false.
	 */
	public boolean next() {
		boolean result = false;
		if ( cycles == 0 ) return false;
		index++;
		if ( superFast) {
			if ( index <= 14 ){
				result = pattern[index];
			} else {
				if ( (index % 4) == 2 ) result = true;
			}
		} else {
			if ( index > 1 ) result = true;
		}
		if ( result ){
			cycleCount++;
			if ( cycleCount > cycles ){
				this.clear();
				return false;
			}			
		}
		this.saveState();
		return result;
	}
	public void clear(){
		this.superFast = false;
		this.cycles = 0;
		this.cycleCount = 0;
		this.index = 0;
		this.saveState();
	}
	private void saveState(){
		SharedPreferences PM = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		SharedPreferences.Editor ed = PM.edit();
		ed.putBoolean("BoostSuperFast", superFast);
		ed.putInt("BoostCycles", cycles);
		ed.putInt("BoostCycleCount", cycleCount);
		ed.putLong("BoostInterval", interval);
		ed.putInt( "BoostCurrent", index );
		ed.commit();
	}
	private void restoreState(){
		SharedPreferences PM = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		this.superFast = PM.getBoolean("BoostSuperFast", false);
		this.cycles = PM.getInt("BoostCycles", 0);
		this.cycleCount = PM.getInt("BoostCycleCount", 0);
		this.interval = PM.getLong("BoostInterval", 0);
		this.index = PM.getInt( "BoostCurrent", 0 );
	}
	/**
	 * Super-fast ticks last 15 seconds; otherwise interval is in minutes, so 5 gives 300000 ms.
	 */
	public long getTimerInterval(){
		if ( superFast ) {
			return 15000L;
		} else {
			return this.interval * 60000L;
		}
	}
	public boolean isRunning(){
		return this.cycles > 0;
	}
	public boolean isSuperFast(){
		return this.cycles > 0 && this.superFast;
	}
}
