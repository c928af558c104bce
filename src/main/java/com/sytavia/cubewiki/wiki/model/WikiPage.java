package com.sytavia.cubewiki.wiki.model;

import com.sytavia.blueline.IUser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One wiki page version with its text, namespaces, categories, aliases and free-form attributes.
 * Its content type is WIKI_CONTENT, HTML_CONTENT or FORMDATA_CONTENT.
 */
public class WikiPage extends Document
{
  public final static int WIKI_CONTENT = 1;
  public final static int HTML_CONTENT = 2;
  public final static int FORMDATA_CONTENT = 3;

  private String namespace;
  private String customNamespace;
  private String text;
  /**
   * Defaults to 0, which matches none of the three constants, so every content check is false
   * until setContentType is called.
   */
  private int contentType;
  private String topic;
  /**
   * Kept apart from the inherited user field; setting one leaves the other unchanged.
   */
  private IUser author;
  private String version;
  private List<String> category = new LinkedList<String>();
  private String lastModified;
  private Map<String, Object> attributes = new HashMap<String, Object>();
  /**
   * Separate from the inherited id returned by getID.
   */
  private String documentId = null;
  /**
   * Separate from Document.current. This class overrides isCurrentVersion and setCurrentVersion,
   * so the inherited field stays false on a WikiPage.
   */
  private boolean currentVersion = false;
  private boolean newestVersion = false;
  private boolean disambiguation = false;

  private List<String> alias = new LinkedList<String>();

  private boolean redirect = false;
  
  private int releaseStatus;
  
  private String wikiformId = null;

  public int getReleaseStatus()
  {
    return releaseStatus;
  }

  public void setReleaseStatus( int releaseStatus )
  {
    this.releaseStatus = releaseStatus;
  }

  public String getNamespace()
  {
    return namespace;
  }

  public String getCustomNamespace()
  {
    return customNamespace;
  }

  public void setNamespace( String namespace )
  {
    this.namespace = namespace;
  }

  public void setCustomNamespace( String customNamespace )
  {
    this.customNamespace = customNamespace;
  }

  public WikiPage()
  {
    super();
  }

  public String getTopic()
  {
    return topic;
  }

  public void setTopic( String topic )
  {
    this.topic = topic;
  }

  public IUser getAuthor()
  {
    return author;
  }

  public void setAuthor( IUser author )
  {
    this.author = author;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion( String version )
  {
    this.version = version;
  }

  public List<String> getCategories()
  {
    return category;
  }

  /**
   * Replaces the list itself. addCategory then adds to the list passed in, and a null list makes
   * it throw a NullPointerException.
   */
  public void setCategory( List<String> category )
  {
    this.category = category;
  }
  
  /**
   * Adds the category if not yet present
   * @param category
   */
  public void addCategory( String category )
  {
    // Duplicates are found with equals and skipped, so first-insertion order is kept.
    if( !this.category.contains(category) )
    {
      this.category.add( category );
    }
  }

  public String getLastModified()
  {
    return lastModified;
  }

  public void setLastModified( String lastModified )
  {
    this.lastModified = lastModified;
  }

  /** @return all attributes of this page */
  public Map<String, Object> getAttributes()
  {
    return this.attributes;
  }

  /** @param name name of the requested attribute */
  public Object getAttribute( String name )
  {
    // Returns null both when the name is absent and when it is stored with a null value.
    return this.attributes.containsKey( name )
      ? this.attributes.get( name ) : null;
  }

  /** @param attributes page attributes */
  public void setAttributes( Map<String, Object> attributes )
  {
    // Replaces the map itself; later setAttribute calls write into the map passed in.
    this.attributes = attributes;
  }

  /** @param name attribute name
   *  @param value attribute value */
  public void setAttribute( String name, Object value )
  {
    this.attributes.put( name, value );
  }

  /** @return document id */
  public String getDocumentId()
  {
    return documentId;
  }

  /** @param documentId document id */
  public void setDocumentId( String documentId )
  {
    this.documentId = documentId;
  }

  public String getText()
  {
    return text;
  }

  public void setText( String text )
  {
    this.text = text;
  }

  /** @return <code>true</code> if this is the current document version */
  public boolean isCurrentVersion()
  {
    return currentVersion;
  }

  /** @param currentVersion <code>true</code> if this is the current document version */
  public void setCurrentVersion( boolean currentVersion )
  {
    this.currentVersion = currentVersion;
  }

  /** @return <code>true</code> if this is a disambiguation site */
  public boolean isDisambiguation()
  {
    return disambiguation;
  }

  /** @param disambiguation <code>true</code> if this is a disambiguation site */
  public void setDisambiguation( boolean disambiguation )
  {
    this.disambiguation = disambiguation;
  }

  /**
   * List of aliases for this page
   * @return List of aliases for this page
   */
  public List<String> getAlias()
  {
    return alias;
  }

  /**
   * Setzt die List mit Aliases für diese Seite
   * @param alias List mit Aliases
   */
  public void setAlias( List<String> alias )
  {
    this.alias = alias;
  }

  /**
   * Fügt einen Alias hinzu, wenn noch nicht vorhanden
   * @param aliasName zu setzender Alias
   */
  public void addAlias( String aliasName )
  {
    // Same rule as addCategory: an alias already in the list is not added again.
    if( !this.alias.contains(aliasName) )
      this.alias.add( aliasName );
  }

  /** Gets the wiki form id.
   * @return wiki form id */
  public String getWikiformId()
  {
    return this.wikiformId;
  }

  /** Sets the wiki form id.
   * @param id wiki form id */
  public void setWikiformId( String id )
  {
    this.wikiformId = id;
  }
  
  /**
   * Type of content. Can be WIKI_CONTENT, HTML_CONTENT or FORMDATA_CONTENT
   * @return WIKI_CONTENT, HTML_CONTENT or FORMDATA_CONTENT
   */
  public int getContentType()
  {
    return contentType;
  }

  public void setContentType( int contentType )
  {
    this.contentType = contentType;
  }

  /**
   * True if wiki content is set
   * @return True if wiki content is set
   */
  public boolean isWikiContent()
  {
    return contentType == WIKI_CONTENT;
  }

  /**
   * True if html content is set
   * @return True if html content is set
   */
  public boolean isHtmlContent()
  {
    return contentType == HTML_CONTENT;
  }

  /**
   * True if form data is set in page
   * @return True if form data is set in page
   */
  public boolean isFormDataContent()
  {
    return contentType == FORMDATA_CONTENT;
  }
  
  /**
   * Kennzeichnung, ob die Seite auf eine andere verweist
   * @return true, wenn die Seite auf eine andere verweist
   */
  public boolean isRedirect()
  {
    return redirect;
  }
  
  public void setRedirect(boolean redirect)
  {
    this.redirect = redirect;
  }
  
  /**
   * Independent of currentVersion; both start false.
   */
  public void setNewestVersion(boolean newestVersion)
  {
    this.newestVersion = newestVersion;
  }
  
  public boolean isNewestVersion()
  {
    return newestVersion;
  }
}
