package com.belsatec.voipconsole;

/**
 * Number of files in a cache folder and their size in bytes.
 */
public class CacheResults {

	public int files = 0;
	public long total = 0;

	public CacheResults(int files, long total) {
		this.files = files;
		this.total = total;
	}
}
