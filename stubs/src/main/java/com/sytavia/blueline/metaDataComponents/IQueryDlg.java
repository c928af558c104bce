/*
 * Stand-in for the document server's client API: the interface IQueryDlg.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline.metaDataComponents;

public interface IQueryDlg {
	IResultDlg getResultDlg();
	String[] getDatabaseIDs();
	boolean isStartRangeOpen();
	java.util.Date getQueryFrom();
	boolean isEndRangeOpen();
	java.util.Date getQueryTo();
	long getTimeLimit();
	int getHitLimitThreshold();
	int getMaxHits();
}
