/*
 * Stand-in for the document server's client API: the interface IQueryParameter.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IQueryParameter {
	void addValueDescriptor(IValueDescriptor valueDescriptor);
	void setRetentionState(int state);
	void setExpression(IQueryExpression expression);
	void setOrderByExpression(IOrderByExpression orderBy);
	void setShowHotSpot(boolean show);
	String getQueryToExecute();
	String getQueryText();
	String[] getDatabaseNames();
	void setTimeLimit(int seconds);
	void setHitLimitThreshold(int threshold);
	void setMaxHits(int maxHits);
	void setHitLimit(int hitLimit);
}
