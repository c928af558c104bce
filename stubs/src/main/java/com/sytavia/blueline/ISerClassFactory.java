/*
 * Stand-in for the document server's client API: the interface ISerClassFactory.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface ISerClassFactory {
	IQueryParameter getQueryParameterInstance(String[] databaseNames, java.util.Date from, java.util.Date to);
	IQueryParameter getQueryParameterInstance(String[] databaseNames, IQueryExpression expression, java.util.Date from, java.util.Date to);
	IQueryExpression getExpressionInstance(String expression);
	IQueryExpression getExpressionInstance(IDescriptor descriptor, String[] values);
	IQueryExpression getExpressionInstance(IQueryExpression left, IQueryExpression right, int operator);
	IQueryExpression getExpressionInstance(IQueryValueDescriptor valueDescriptor, int mode, IFulltextEngine engine);
	IValueDescriptor getValueDescriptorInstance(IDescriptor descriptor);
	IValueDescriptor getValueDescriptorInstance(IDescriptor descriptor, String[] values);
	IValue getValueInstance(int type);
	IDocument getDocumentInstance(String databaseName, String archiveClassId, String unused, ISession session);
	IOrderByExpression getOrderByExpressionInstance();
	IQueryValueDescriptor getQueryValueDescriptorInstance(IDescriptor descriptor, IFulltextEngine engine);
}
