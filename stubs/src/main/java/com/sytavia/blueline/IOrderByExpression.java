/*
 * Stand-in for the document server's client API: the interface IOrderByExpression.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IOrderByExpression {
	void appendOrderBy(IDescriptor descriptor, boolean ascending);
}
