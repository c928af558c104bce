/*
 * Searches the document store for distinct attribute values and for the titles of wiki pages and
 * categories. The SQL-style searches get the SEDNA session behind the WebSession and map attribute
 * names to short names through the schema service. They then build a "SELECT distinct" text over
 * the comma-joined query databases and run it in the search service with a date window from
 * 2005-01-01 to now. The WebSession-only overload instead runs two blueline queries, one for the
 * CATEGORY namespace and one for PAGE, and turns each hit into a prefixed title string. Failures
 * in session lookup, short-name lookup or search are thrown as EvitaWebException.
 */
package com.sytavia.cubewiki.wiki.provider;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IQueryParameter;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.server.ClientProfile;
import com.sytavia.cubewiki.wiki.session.Session;
import com.sytavia.evITAWeb.EvitaWebException;
import com.sytavia.sedna.client.SEDNASession;
import com.sytavia.sedna.client.model.AttributeDefinition;
import com.sytavia.sedna.client.model.SchemaType;
import com.sytavia.sedna.client.schemaservice.SchemaServiceException;
import com.sytavia.sedna.client.searchservice.SearchServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stellt Hilfsfunktionen in Verbindung mit der CSB-Schnittstelle
 * 
 */

public class DoxisUtilitiesCSB {
	
    /**
     * Default time limit that the shorter overloads pass unchanged to the search service.
     */
    public static final int TIMELIMIT = 60;

	private static final Logger LOGGER = Logger.getLogger(DoxisUtilitiesCSB.class);
    
/**
	 * Liefert eine Liste mit eindeutiger Ausprägungen für ein Attribut zurück.<br>
	 * 
	 * @param attributename
    * @return List of attributes als String
	 */
    
    public static List<String> searchAttributeValues(String attributename, String like, WebSession ws) throws EvitaWebException {
        
        // Empty values are included by default.
        return searchAttributeValues(attributename,like,true,TIMELIMIT, ws);
    }
    
	
	/**
	 * Liefert eine Liste mit eindeutiger Ausprägungen für ein Attribut zurück.<br>
	 * 
	 * @param attributename
    * @param includeEmpty Leere Werte in das Suchergebnis miteinbeziehen
	 */
    
    public static List<String> searchAttributeValues(String attributename, String like, boolean includeEmpty, WebSession ws) throws EvitaWebException {
        
        return searchAttributeValues(attributename,like,includeEmpty,TIMELIMIT, ws);
    }
    
    
	/**
	 * Liefert eine Liste mit eindeutiger Ausprägungen für ein Attribut zurück.<br>
	 * 
	 * @param attributename
    * @param includeEmpty Leere Werte in das Suchergebnis miteinbeziehen
	 */
    
    public static List<String> searchAttributeValues(String attributename, String like,  boolean includeEmpty, int timeLimit, WebSession ws) throws EvitaWebException {
       
        SEDNASession session = getSEDNASession(ws);
        
        // Without a SEDNA-backed session no query can run, so the localized message under key
        // exception.sedna.session is thrown.
        if(session == null) {
            throw new EvitaWebException(ws.getLocalization().getLocaleString("exception.sedna.session"));
        }
        
        // Query databases become the FROM list, for example {"A","B"} gives "A,B".
        String dbs = implodeArrayForSQL(DoxisUtilities.getQueryDatabases(ws)); 
        // Throws if the attribute name is null or unknown to the schema service.
        String shortname = getAttributeShortName(attributename,session, ws);
        
        Date to = new Date();
        // Lower bound of the search date window; the upper bound is the current time.
        Date from = DoxisConverter.getDateFromString("20050101");
        
        // Example: short name "ti", databases "A,B", like "Foo%" give SELECT distinct ti FROM A,B
        // WHERE ti LIKE 'Foo%';. A null like becomes the text null inside the quotes, because
        // escapeLiteral returns null and string concatenation prints it.
        String sql = "SELECT distinct " +shortname + " FROM " + dbs + " WHERE " + shortname + " LIKE '" + escapeLiteral(like) + "';";
        
        // Passed to the search service as null.
        SchemaType type  = null;
        
        try {
        
            return session.getSearchService().searchAttributeValues(sql, includeEmpty,type, from, to, timeLimit);
            
        } catch (SearchServiceException e) {
                // The checked search exception is wrapped so callers only handle
                // EvitaWebException.
                throw new EvitaWebException(e);
        }
    }

    
    /**
	 * Liefert eine Liste mit allen Seiten und Kategorien die im aktuellen Store vorhanden sind.
	 * 
	 * @param ws WebSession
	 */
    
    public static List<String> searchAttributeValues(WebSession ws) throws EvitaWebException {
       
        // Queries go to the DMS document server, while the wiki session supplies the client
        // profile and the server session.
        IDocumentServer documentServer = ws.getDMSSession().getDocumentServer();
        Session session = ws.getWikiObjects().getWikiSession();
        
        String[] databases;
        ClientProfile profile;
        IQueryParameter queryParam;
        IDescriptor titleDescriptor;
        IDescriptor namespaceDescriptor;
        IDescriptor customNamespaceDescriptor;
        
        //Liste mit Suchergebnissen
        List<String> searchResultList = new ArrayList<>(); 
        
        
        Date to = new Date();
        Date from = DoxisConverter.getDateFromString("20050101");
        
        
        databases = DoxisUtilities.getQueryDatabases(ws);
        
        titleDescriptor = null;
        namespaceDescriptor = null;
        customNamespaceDescriptor = null;
        
        // WikiID- bzw. Descriptor-Optimierung
        profile = session.getClient();
        // Each descriptor is taken from the profile if it is already there, or else looked up by
        // its ID; without a profile all three stay null.
        if(profile != null) {
        	titleDescriptor = profile.getTitelDescriptor();
        	if(titleDescriptor == null)
        		titleDescriptor = DoxisUtilities.getDescriptor(profile.getTitleId(), ws);
        	
        	namespaceDescriptor = profile.getNameSpaceDescriptor();
        	if(namespaceDescriptor == null)
        		namespaceDescriptor = DoxisUtilities.getDescriptor(profile.getNamespaceId(), ws);
        	
        	customNamespaceDescriptor = profile.getCustomNameSpaceDescriptor();
        	if(customNamespaceDescriptor == null)
        		customNamespaceDescriptor = DoxisUtilities.getDescriptor(profile.getCustomNamespaceId(), ws);
        }
    
        //Value-Descriptor für die allgemeine Suche kreieren
        IValueDescriptor categoryValueDescriptor = DoxisUtilities.getValueDescriptor(namespaceDescriptor, new String[]{"CATEGORY"}, ws);
        // Value descriptors select documents whose namespace value is CATEGORY or PAGE.
        IValueDescriptor pageValueDescriptor = DoxisUtilities.getValueDescriptor(namespaceDescriptor, new String[]{"PAGE"}, ws);
        
        //Erste Suche: Kategorien
        queryParam =  ws.getDoxisServer().getDocumentServer().getClassFactory().getQueryParameterInstance(databases,from,to);
        // Both queries share the same databases, date window and retention state and differ only
        // in this value descriptor.
        queryParam.addValueDescriptor(categoryValueDescriptor);
        queryParam.setRetentionState(1);
        
        // Category hits are fetched first.
        IDocument[] categoryresults = documentServer.query(queryParam, session.getServerSession()).getDocuments();

        //Zweite Suche: Seiten
        queryParam =  ws.getDoxisServer().getDocumentServer().getClassFactory().getQueryParameterInstance(databases,from,to);        
        
        // A fresh parameter instance holds only the PAGE value descriptor.
        queryParam.addValueDescriptor(pageValueDescriptor);
        queryParam.setRetentionState(1);
        
        IDocument[] pageresults = documentServer.query(queryParam, session.getServerSession()).getDocuments();
        
        // Beide Suchergebnisse in einer Containerliste zusammenfassen
        List<IDocument[]> containerList = new ArrayList<>();
        // Categories are added before pages, so the result lists all category entries first.
        containerList.add(categoryresults);
        containerList.add(pageresults);
        
        IDocument actualDocument;
        String value;
        String namespaceValue;
        String customNamespaceValue = "";
        
        for(int i = 0;i<containerList.size();i++) {
            for(int k = 0;k<containerList.get(i).length;k++) {
            	actualDocument = containerList.get(i)[k];
                // Title and namespace are read as the first string of their descriptors.
                value = actualDocument.getDescriptor(titleDescriptor).getStringValues()[0];
                namespaceValue = actualDocument.getDescriptor(namespaceDescriptor).getStringValues()[0];
                
            	// The custom namespace is optional; if a document lacks it, the value is reset to
            	// empty so the value from a previous document is not reused.
            	if(actualDocument.getDescriptor(customNamespaceDescriptor) != null)
            		customNamespaceValue = actualDocument.getDescriptor(customNamespaceDescriptor).getStringValues()[0];
            	else
            		customNamespaceValue = "";

                // Example with title "Home": PAGE gives "Home", CATEGORY gives "CATEGORY:Home",
                // and with custom namespace "HR" they give "HR:Home" and "CATEGORY:HR:Home"; other
                // namespace values add nothing.
                if("".equals(customNamespaceValue) ) {
                    if("PAGE".equals(namespaceValue)) {
                        searchResultList.add(value);
                    } else if("CATEGORY".equals(namespaceValue)) {
                        searchResultList.add(namespaceValue + ":" + value);
                    }                    
                } else {
                    if("PAGE".equals(namespaceValue)) {
                        searchResultList.add(customNamespaceValue +":" + value);
                    } else if("CATEGORY".equals(namespaceValue)) {
                        searchResultList.add(namespaceValue + ":" + customNamespaceValue +  ":" + value);
                    }                                    	
                }
            }
        }
        
        // Entries are neither sorted nor de-duplicated.
        return searchResultList;
    }
    
	/**
	 * Liefert eine Liste mit eindeutiger Ausprägungen für ein Attribut zurück,
	 * gefiltert über ein zweites Attribut.<br>
	 * 
	 * @param attributename
	 * @param wherename Attribut für die Bedingung
    * @param includeEmpty Leere Werte in das Suchergebnis miteinbeziehen
	 */
    
    public static List<String> searchAttributeValuesWhere(String attributename, String wherename, String like,  boolean includeEmpty, int timeLimit, WebSession ws) throws EvitaWebException {
       
        String selectShortname;
    	String whereShortname;

		// Resolves the session the same way as searchAttributeValues and fails with the same
		// message.
		SEDNASession session = getSEDNASession(ws);
        
        if(session == null) {
            throw new EvitaWebException(ws.getLocalization().getLocaleString("exception.sedna.session"));
        }
        
        String dbs = implodeArrayForSQL(DoxisUtilities.getQueryDatabases(ws)); 
        selectShortname = getAttributeShortName(attributename,session, ws);
        // Both the selected and the filtering attribute must resolve to short names, or an
        // exception is thrown before any query runs.
        whereShortname = getAttributeShortName(wherename,session, ws);
        
        Date to = new Date();
        Date from = DoxisConverter.getDateFromString("20050101");
        
        // Selects one attribute but filters on another, e.g. SELECT distinct ti FROM A,B WHERE ns
        // LIKE 'PAGE';.
        String sql = "SELECT distinct " +selectShortname + " FROM " + dbs + " WHERE " + whereShortname + " LIKE '" + escapeLiteral(like) + "';";
        
        SchemaType type  = null;
        
        try {
        
            return session.getSearchService().searchAttributeValues(sql, includeEmpty,type, from, to, timeLimit);
            
        } catch (SearchServiceException e) {
        	// Unlike the single-attribute search, this one logs the failure before wrapping it.
        	LOGGER.error("", e);
        	throw new EvitaWebException(e);
        }
    }

    

    /**
	 * Liefert die SEDNA-Session zur WebSession oder <code>null</code>.
	 */
    
    private static SEDNASession getSEDNASession(WebSession ws) {
        
        // The DMS session may be of any ISession implementation; only one type is recognised here.
        ISession session = ws.getDMSSession().getSession();
        
        // Nur eine SEDNA-basierte Blueline-Session liefert eine SEDNA-Session.
        
        if(session instanceof com.sytavia.sedna.client.bluelineimpl.system.Session) {
            // Unwraps the SEDNA session held by the blueline session.
            return ((com.sytavia.sedna.client.bluelineimpl.system.Session) session).getSednaSession();
        } else {
            return null;
        }        
    }

	/**
	 * Hilfsfunktion für die Suchfunktion mit Sednabibliothek.<br/>
     * Verbindet die Datenbanknamen zu einer kommaseparierten Liste, z.B. A,B,C
	 */
	
	private static String implodeArrayForSQL(String[] databaseNames) {
		
		// Example: {"A","B","C"} gives "A,B,C", and an empty array gives an empty string.
		StringBuffer data = new StringBuffer();
		
		for(int k=0;k<databaseNames.length;k++) {
		    
		    // A comma goes before every name except the first, so there is no trailing separator.
		    if(k > 0) {
		        data.append(",");
		    }
		    
			data.append(databaseNames[k]);
		}
		
		return data.toString();
	}

	/**
	 * Maskiert einfache Anführungszeichen für ein String-Literal in der Abfrage.
	 */
	
	private static String escapeLiteral(String value) {
		
		// Doubles single quotes so the value stays inside the quoted literal, e.g. O'Brien becomes
		// O''Brien; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
    /** Liefert den Shortname eines Attribut zurück.
     * 
     * @param name <code>String</code>.
     * @return Der Shortname als <code>String</code>.
     * @throws EvitaWebException
     */
	
	private static String getAttributeShortName(String name, SEDNASession session, WebSession ws) throws EvitaWebException {
	  
	    AttributeDefinition definition = null;
	    
	    // A null name or session fails with the localized shortnames message instead of reaching
	    // the schema service.
	    if (name == null || session == null) {
	    	throw new EvitaWebException(ws.getLocalization().getLocaleString("exception.sedna.shortnames"));
	    }
	    
	    try {
            // Schema lookup errors are logged and then wrapped.
            definition = session.getSchemaService().findAttributeDefinition(name);
        } catch (SchemaServiceException e) {
            LOGGER.error("", e);
            throw new EvitaWebException(e);
        }
	    
	    // An unknown attribute gives no definition and fails with the same message used for null
	    // input.
	    if(definition!=null) {
	        return definition.getShortName();
	    } else {
	        throw new EvitaWebException(ws.getLocalization().getLocaleString("exception.sedna.shortnames"));    
	    }
	}
	
}
