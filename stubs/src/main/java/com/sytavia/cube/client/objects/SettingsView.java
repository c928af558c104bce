/*
 * Stand-in for the host program: the effective settings of a quick search.
 */
package com.sytavia.cube.client.objects;

public class SettingsView {
	private final int maximumHits;
	private final int hitLimit;
	private final int maximumDuration;
	private final boolean startRangeOpen;
	private final String startDate;
	private final boolean endRangeOpen;
	private final String endDate;
	private final int searchMode;
	private final int userMaxHits;

	/**
	 * Dates are texts in the user's date format; a search mode of 2 means wildcard search.
	 */
	public SettingsView(int maximumHits, int hitLimit, int maximumDuration, boolean startRangeOpen, String startDate,
			boolean endRangeOpen, String endDate, int searchMode, int userMaxHits) {
		this.maximumHits = maximumHits;
		this.hitLimit = hitLimit;
		this.maximumDuration = maximumDuration;
		this.startRangeOpen = startRangeOpen;
		this.startDate = startDate;
		this.endRangeOpen = endRangeOpen;
		this.endDate = endDate;
		this.searchMode = searchMode;
		this.userMaxHits = userMaxHits;
	}

	public int getMaximumHits() {
		return maximumHits;
	}

	public int getHitLimit() {
		return hitLimit;
	}

	public int getMaximumDuration() {
		return maximumDuration;
	}

	public boolean isStartRangeOpen() {
		return startRangeOpen;
	}

	public String getStartDate() {
		return startDate;
	}

	public boolean isEndRangeOpen() {
		return endRangeOpen;
	}

	public String getEndDate() {
		return endDate;
	}

	public int getSearchMode() {
		return searchMode;
	}

	public int getUserMaxHits() {
		return userMaxHits;
	}
}
