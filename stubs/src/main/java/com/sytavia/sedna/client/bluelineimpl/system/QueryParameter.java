/*
 * Stand-in for the document server's client API: the parameters of one query (databases, date range,
 * conditions, order, limits, hot spots).
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IOrderByExpression;
import com.sytavia.blueline.IQueryExpression;
import com.sytavia.blueline.IQueryParameter;
import com.sytavia.blueline.IValueDescriptor;

public class QueryParameter implements IQueryParameter {
	final String[] databaseNames;
	final Date from;
	final Date to;
	final List<Expression> conditions = new ArrayList<Expression>();
	Expression expression;
	OrderBy orderBy;
	boolean showHotSpot;
	int retentionState;
	int timeLimit;
	int hitLimitThreshold;
	int maxHits;
	int hitLimit;

	QueryParameter(String[] databaseNames, Expression expression, Date from, Date to) {
		this.databaseNames = databaseNames == null ? null : databaseNames.clone();
		this.expression = expression;
		this.from = from;
		this.to = to;
	}

	public void addValueDescriptor(IValueDescriptor valueDescriptor) {
		if (valueDescriptor == null) {
			return;
		}
		if (!(valueDescriptor instanceof ValueDescriptor)) {
			throw new BlueLineException("Not a value descriptor of this server: " + valueDescriptor);
		}
		conditions.add(ClassFactory.condition((ValueDescriptor) valueDescriptor));
	}

	public void setRetentionState(int state) {
		this.retentionState = state;
	}

	public void setExpression(IQueryExpression expression) {
		this.expression = ClassFactory.own(expression);
	}

	public void setOrderByExpression(IOrderByExpression orderBy) {
		if (orderBy != null && !(orderBy instanceof OrderBy)) {
			throw new BlueLineException("Not an order of this server: " + orderBy);
		}
		this.orderBy = (OrderBy) orderBy;
	}

	public void setShowHotSpot(boolean show) {
		this.showHotSpot = show;
	}

	/** Whether hits get hot spots: asked for here, or by the expression's HOTSPOTS flag. */
	boolean hotSpots() {
		return showHotSpot || expression != null && expression.hotSpots();
	}

	/** All conditions: the value descriptors and the expression, ANDed. */
	List<Expression> allConditions() {
		List<Expression> all = new ArrayList<Expression>(conditions);
		if (expression != null) {
			all.add(expression);
		}
		return all;
	}

	/** The effective hit limit; 0 = none. */
	int limit() {
		int limit = 0;
		for (int l : new int[] { maxHits, hitLimit }) {
			if (l > 0 && (limit == 0 || l < limit)) {
				limit = l;
			}
		}
		return limit;
	}

	public String getQueryToExecute() {
		StringBuilder sb = new StringBuilder("SELECT * FROM ");
		sb.append(databaseNames == null ? "*" : join(Arrays.asList(databaseNames), ","));
		List<String> where = new ArrayList<String>();
		where.add(getQueryText());
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		if (from != null) {
			where.add("DOCUMENTDATE >= '" + f.format(from) + "'");
		}
		if (to != null) {
			where.add("DOCUMENTDATE <= '" + f.format(to) + "'");
		}
		where.remove("");
		if (!where.isEmpty()) {
			sb.append(" WHERE ").append(join(where, " AND "));
		}
		if (orderBy != null && !orderBy.keys.isEmpty()) {
			sb.append(" ORDER BY ").append(orderBy);
		}
		return sb.append(';').toString();
	}

	public String getQueryText() {
		List<String> parts = new ArrayList<String>();
		for (Expression e : allConditions()) {
			parts.add(e.toString());
		}
		return join(parts, " AND ");
	}

	public String[] getDatabaseNames() {
		return databaseNames == null ? new String[0] : databaseNames.clone();
	}

	public void setTimeLimit(int seconds) {
		this.timeLimit = seconds;
	}

	public void setHitLimitThreshold(int threshold) {
		this.hitLimitThreshold = threshold;
	}

	public void setMaxHits(int maxHits) {
		this.maxHits = maxHits;
	}

	public void setHitLimit(int hitLimit) {
		this.hitLimit = hitLimit;
	}

	private static String join(List<String> parts, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			sb.append(sb.length() == 0 ? "" : sep).append(p);
		}
		return sb.toString();
	}

	/** Sort keys of a query. */
	static class OrderBy implements IOrderByExpression {
		final List<Descriptor> keys = new ArrayList<Descriptor>();
		final List<Boolean> ascending = new ArrayList<Boolean>();

		public void appendOrderBy(IDescriptor descriptor, boolean asc) {
			if (!(descriptor instanceof Descriptor)) {
				throw new BlueLineException("Unknown descriptor to order by: " + descriptor);
			}
			keys.add((Descriptor) descriptor);
			ascending.add(Boolean.valueOf(asc));
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < keys.size(); i++) {
				sb.append(i == 0 ? "" : ", ").append(keys.get(i).queryLiteral).append(ascending.get(i).booleanValue() ? " ASC" : " DESC");
			}
			return sb.toString();
		}
	}
}
