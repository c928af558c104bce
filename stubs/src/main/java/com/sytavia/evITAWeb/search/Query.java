/*
 * Stand-in for the host program: the host's quick-search query, turned into a query parameter of
 * the document server.
 */
package com.sytavia.evITAWeb.search;

import java.util.Date;
import java.util.Vector;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IFulltextEngine;
import com.sytavia.blueline.IQueryExpression;
import com.sytavia.blueline.IQueryParameter;
import com.sytavia.blueline.ISerClassFactory;
import com.sytavia.blueline.ISession;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.evITAWeb.framework.BluelineHelper;

public class Query {

	/** What the databases of a query use for full-text search. */
	public static class DataBaseParameters {
		public IFulltextEngine fulltextEngine;
	}

	private int maximumHits;
	private int hitLimit;
	private int maxTime;
	private Date dateFrom;
	private Date dateTo;
	private boolean startRangeOpen = true;
	private boolean endRangeOpen = true;
	private String[] databaseIds;
	private WebSession webSession;
	private boolean wildCardSearch;
	private int userMaxHits;
	private int hitLimitThreshold;
	private IQueryExpression externalQueryExpression;

	public Query() {
	}

	public void setMaximumHits(int maximumHits) {
		this.maximumHits = maximumHits;
	}

	public void setHitLimit(int hitLimit) {
		this.hitLimit = hitLimit;
	}

	/** Seconds. */
	public void setMaxTime(int maxTime) {
		this.maxTime = maxTime;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public void setStartRangeOpen(boolean startRangeOpen) {
		this.startRangeOpen = startRangeOpen;
	}

	public void setEndRangeOpen(boolean endRangeOpen) {
		this.endRangeOpen = endRangeOpen;
	}

	public void setDatabaseIds(String[] databaseIds) {
		this.databaseIds = databaseIds;
	}

	public String[] getDatabaseIds() {
		return databaseIds;
	}

	public void setWebSession(WebSession webSession) {
		this.webSession = webSession;
	}

	public void setWildCardSearch(boolean wildCardSearch) {
		this.wildCardSearch = wildCardSearch;
	}

	public boolean isWildCardSearch() {
		return wildCardSearch;
	}

	/** The user's own hit maximum; 0 = none. */
	public void setUserMaxHits(int userMaxHits) {
		this.userMaxHits = userMaxHits;
	}

	public void setHitLimitThreshold(int hitLimitThreshold) {
		this.hitLimitThreshold = hitLimitThreshold;
	}

	public void setExternalQueryExpression(IQueryExpression externalQueryExpression) {
		this.externalQueryExpression = externalQueryExpression;
	}

	/**
	 * The query parameter over the names of the query's databases, its date range (open ends are
	 * null), its expression and its limits. The user's hit maximum narrows the configured one. Hot
	 * spots are asked for, so full-text hits come with their snippet and matched words.
	 */
	public IQueryParameter makeQuery() {
		ISession session = webSession.getDMSSession().getSession();
		String[] databaseNames = new String[databaseIds == null ? 0 : databaseIds.length];
		for (int i = 0; i < databaseNames.length; i++) {
			databaseNames[i] = session.getDatabase(databaseIds[i]).getDatabaseName();
		}
		ISerClassFactory factory = webSession.getDMSSession().getDocumentServer().getClassFactory();
		IQueryParameter parameter = factory.getQueryParameterInstance(databaseNames, externalQueryExpression,
				startRangeOpen ? null : dateFrom, endRangeOpen ? null : dateTo);
		int maxHits = maximumHits;
		if (userMaxHits > 0 && (maxHits <= 0 || userMaxHits < maxHits)) {
			maxHits = userMaxHits;
		}
		parameter.setMaxHits(maxHits);
		parameter.setHitLimit(hitLimit);
		parameter.setHitLimitThreshold(hitLimitThreshold);
		parameter.setTimeLimit(maxTime);
		parameter.setShowHotSpot(true);
		return parameter;
	}

	/**
	 * The full-text engine of the document server for those databases (there is one for all).
	 */
	public DataBaseParameters getFullTextEngine(String[] databaseIds, IDocumentServer documentServer, ISession session) {
		DataBaseParameters parameters = new DataBaseParameters();
		parameters.fulltextEngine = BluelineHelper.getDefaultFulltextEngine(documentServer);
		return parameters;
	}

	/**
	 * All expressions ANDed, starting with the first (which is also the first of the list).
	 */
	public static IQueryExpression makeQueryExpression(IQueryExpression first, Vector<IQueryExpression> all, ISerClassFactory factory) {
		IQueryExpression result = first;
		for (IQueryExpression expression : all) {
			if (expression != first && expression != null) {
				result = result == null ? expression : factory.getExpressionInstance(result, expression, 0);
			}
		}
		return result;
	}
}
