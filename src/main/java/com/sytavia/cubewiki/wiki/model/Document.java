package com.sytavia.cubewiki.wiki.model;

import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IUser;

/** base class for wiki objects. */
public class Document
{
  /**
   * These fields are protected so subclasses such as WikiFile can set archiveClassId directly in
   * their constructors.
   */
  protected String id;
  protected IDocument document;
  protected String archiveClassId;
  protected boolean current = false;
  protected IUser user;
  
  /**
   * Stays null until set; getVersionComment reports null as an empty string.
   */
  private String versionComment;

  /** @return wiki object id */
  public String getID()
  {
    return this.id;
  }

  /** @return wiki object document */
  public IDocument getDocument()
  {
    return this.document;
  }

  /** @return class id of document */
  public String getArchiveClassId()
  {
    return this.archiveClassId;
  }

  /** @param id wiki object id */
  public void setID(String id)
  {
    this.id = id;
  }

  /** @param document wiki object document */
  public void setDocument(IDocument document)
  {
    this.document = document;
  }

  /** @param classId archive class id */
  public void setArchiveClassId(String classId)
  {
    this.archiveClassId = classId;
  }
  
  /** @return <code>true</code> if this is the current document version,
   *          <code>false</code> otherwise */
  public boolean isCurrentVersion()
  {
    return this.current;
  }
  
  /** @param current <code>true</code> if this is the current document version */
  public void setCurrentVersion(boolean current)
  {
    this.current = current;
  }

  /**
   * Liefert den User zurück
   * @return User des Dokuments
   */
  public IUser getUser()
  {
    return user;
  }

  /**
   * Setzt den User für dieses Dokument
   * @param user Zu setzender User
   */
  public void setUser(IUser user)
  {
    this.user = user;
  }

  /**
   * Nicht immer gesetzt
   * @return Klartext mit Versionskommentar oder leerer String
   */
  public String getVersionComment()
  {
    // The null is replaced in the field itself, so later calls return the stored empty string
    // until setVersionComment is called again.
    if(versionComment == null)
      versionComment = "";
    return this.versionComment;
  }

  /** @param comment comment of this version */
  public void setVersionComment(String comment)
  {
    this.versionComment = comment;
  }
}
