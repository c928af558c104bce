/*
 * Stand-in for the document server's client API: the factory for documents, values, query parameters
 * and expressions.
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IFulltextEngine;
import com.sytavia.blueline.IOrderByExpression;
import com.sytavia.blueline.IQueryExpression;
import com.sytavia.blueline.IQueryParameter;
import com.sytavia.blueline.IQueryValueDescriptor;
import com.sytavia.blueline.ISerClassFactory;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IValue;
import com.sytavia.blueline.IValueDescriptor;

class ClassFactory implements ISerClassFactory {
	/** Combination codes of getExpressionInstance(left, right, op). */
	static final int AND = 0;
	static final int OR = 1;

	private final Metadata meta;

	ClassFactory(Metadata meta) {
		this.meta = meta;
	}

	static Expression own(IQueryExpression e) {
		if (e != null && !(e instanceof Expression)) {
			throw new BlueLineException("Not an expression of this server: " + e);
		}
		return (Expression) e;
	}

	private static Descriptor own(IDescriptor d) {
		if (d instanceof ValueDescriptor) {
			return ((ValueDescriptor) d).descriptor();
		}
		if (!(d instanceof Descriptor)) {
			throw new BlueLineException("Not a descriptor of this server: " + d);
		}
		return (Descriptor) d;
	}

	/** The condition a value descriptor stands for: its operator against any of its values. */
	static Expression condition(ValueDescriptor vd) {
		List<String> values = new ArrayList<String>();
		for (Value v : vd.values()) {
			if (v.getStringRepresentation() != null) {
				values.add(v.getStringRepresentation());
			}
		}
		return new Expression.Compare(vd.descriptor(), vd.getStringOperator(), values);
	}

	public IQueryParameter getQueryParameterInstance(String[] databaseNames, Date from, Date to) {
		return new QueryParameter(databaseNames, null, from, to);
	}

	public IQueryParameter getQueryParameterInstance(String[] databaseNames, IQueryExpression expression, Date from, Date to) {
		return new QueryParameter(databaseNames, own(expression), from, to);
	}

	public IQueryExpression getExpressionInstance(String expression) {
		return new Expression.Text(expression, meta.descriptors.values());
	}

	public IQueryExpression getExpressionInstance(IDescriptor descriptor, String[] values) {
		return new Expression.Compare(own(descriptor), "=", values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values)));
	}

	public IQueryExpression getExpressionInstance(IQueryExpression left, IQueryExpression right, int operator) {
		if (left == null || right == null) {
			return left == null ? right : left;
		}
		if (operator != AND && operator != OR) {
			throw new BlueLineException("Unknown expression operator: " + operator);
		}
		return new Expression.Junction(own(left), own(right), operator == AND);
	}

	public IQueryExpression getExpressionInstance(IQueryValueDescriptor valueDescriptor, int mode, IFulltextEngine engine) {
		if (!(valueDescriptor instanceof ValueDescriptor)) {
			return null;
		}
		return condition((ValueDescriptor) valueDescriptor);
	}

	public IValueDescriptor getValueDescriptorInstance(IDescriptor descriptor) {
		return new ValueDescriptor(own(descriptor));
	}

	public IValueDescriptor getValueDescriptorInstance(IDescriptor descriptor, String[] values) {
		return new ValueDescriptor(own(descriptor), values);
	}

	public IValue getValueInstance(int type) {
		return new Value(null);
	}

	public IDocument getDocumentInstance(String databaseName, String archiveClassId, String unused, ISession session) {
		Metadata.ArchiveClass ac = meta.archiveClasses.get(archiveClassId);
		if (ac == null) {
			throw new BlueLineException("Unknown archive class: " + archiveClassId);
		}
		Metadata.Database db = meta.databaseByName(databaseName);
		if (db == null) {
			throw new BlueLineException("Unknown database: " + databaseName);
		}
		if (!Arrays.asList(ac.databaseIds).contains(db.id)) {
			throw new BlueLineException("Database " + databaseName + " is not assigned to archive class " + archiveClassId);
		}
		return new Document(ac, db);
	}

	public IOrderByExpression getOrderByExpressionInstance() {
		return new QueryParameter.OrderBy();
	}

	public IQueryValueDescriptor getQueryValueDescriptorInstance(IDescriptor descriptor, IFulltextEngine engine) {
		return new ValueDescriptor(own(descriptor));
	}
}
