package com.sytavia.cubewiki.wiki.model;

import com.sytavia.cube.server.session.objects.WebSession;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Stellt eine Liste von Wiki-Links in Tabellenform zur Verfügung.<p>
 * 
 *
 * Konfiguration:
 * <ul>
 * <li>{@link #setWebSession(WebSession)}</li>
 * </ul>
 * 
 */

public class WikiTableList {
	
	/**
	 *  Default Anzahl Spalten in Tabellenliste.
	 */
	
	private static final int DEFAULT_COLUMNS = 3;
	
	/**
	 *  Anzahl Spalten in Tabellenliste.
	 */
	
	private int columns = DEFAULT_COLUMNS;
	
	/**
	 *  Linkliste <code>WikiLink</code>
	 */
	
	private List<WikiLink> links;
	
	/**
	 *  WebSession
	 */
	
	private WebSession webSession;

	
	/** Setzt die Anzahl Spalten für die Liste.
	 * 
	 * @param c Anzahl Spalten
	 */
	
	public void setColumns(int c) {
		
		this.columns = c;
	}
	
	
	/**
	* Liefert die Anzahl der Spalten.
	* 
	* @return Anzahl der gesetzten Spalten
	*/
	
	public int getColumns() {
		
		return this.columns;
	}
	
	
	/**
	 * Liefert die Anzahl der Links in der Liste.
	 * @return Anzahl der Links
	 */
	
	public int getSize() {
		
		if(this.links != null)
			return links.size();
		else
			return 0;
	}
	
	
	/**
	 * Setzt eine Liste von Namen für enthaltene Links.
	 *
	 * @param data Liste mit Daten zur Erzeugung von Namen (keine null für ListData
    * Argument erlaubt.
	 */
	
	public void setList(List<String> data) {
		
		buildLinkList(data, "");
	}
	
	
	/**
	 * Setzt eine Liste von Namen für enthaltene Links.
	 *
	 * @param data Liste mit Daten zur Erzeugung von Namen (keine null für ListData
	 *             Argument erlaubt.
	 * @param namespace Namespace der Links
	 */
	
	public void setList(List<String> data, String namespace) {
		
		buildLinkList(data,namespace);
	}
	
	
	/**
	 * Liefert die Namensliste als Liste mit Link-Objekten.
	 * @return Liste mit Objekten der Klasse <code>WikiLink</code>
	 */
	
	public List<WikiLink> getList() {
		
		if(links != null)
			return links;
		else
			return new LinkedList<WikiLink>();
	}
	
	
	/**
	 * Liefert eine Spalte der Namenstabelle als Liste von Link-Objekten zurück.
	 * @param column Index der Spalte
	 * @return Die Links der Spalte oder <code>null</code> falls die Spalte ausserhalb liegt
	 */
	
	public List<WikiLink> getColumnList(int column) {
		
		int from_index, to_index, length;
		
		// With no links every column inside the range is empty; columns at or beyond the count
		// fall through to the check below.
		if(links == null && column < columns)
			return new LinkedList<WikiLink>();
		
		// Column indexes run from 0 to columns - 1.
		if(column >= columns)
			return null;
		
		// Columns are filled top to bottom with ceil(size/columns) entries each, e.g. 7 links in 3
		// columns give lengths 3, 3, 1.
		length = (int)Math.ceil((float)links.size() / (float)columns);
		
		from_index = column * length;
		to_index = length*(column+1);
		
		// With few links, later columns start past the end, e.g. 2 links in 3 columns give length
		// 1 and column 2 starts at index 2.
		if(from_index >= links.size())
			return new LinkedList<WikiLink>();
		
		if(to_index > links.size())
			to_index = links.size();
		
		// subList returns a view backed by links, so changes to the returned list change the
		// table.
		return links.subList(from_index, to_index);
	}

	/**
	* Erzeugt eine sortierte Liste von Links aus einer Liste von Namen.
	* @param in Eingabeliste von Namen (keine null-Objekte zulässig!)
	* @param namespace Namespace der Links
	*/
	
	private void buildLinkList(List<String> in, String namespace) {
		
		String data;
		WikiLink link;
		
		// The caller's list is sorted in place, ignoring case; a null entry makes the sort fail.
		Collections.sort(in, String.CASE_INSENSITIVE_ORDER);
		
		links = new LinkedList<WikiLink>();
		
		for(Iterator<String> it = in.iterator(); it.hasNext();) {
			
			data = it.next();
			link = new WikiLink(data,namespace,data);
			
			// The subsession parameter is added only when the web session was set before setList,
			// so setWebSession must be called first.
			if (webSession != null)
				link.addParam("subsession", webSession.getSubSessionName());
			
			links.add(link);
		}
	}
	
	
	/**
	 * Setzt die WebSession.
	 * 
	 * @param webSession
	 */
	
	public void setWebSession(WebSession webSession) {
		
		this.webSession = webSession;
	}
}
