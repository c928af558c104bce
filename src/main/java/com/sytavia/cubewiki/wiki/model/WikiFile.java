/*
 * Describes one archived file: name, URL, content type, size, extension, an image flag and the
 * inherited archive class id. All values come from the constructor except destFileName, which is
 * set afterwards.
 */
package com.sytavia.cubewiki.wiki.model;

/** file in archive. */
public class WikiFile extends Document
{
  protected String fileName = null;
  protected String destFileName = null;
  protected String url = null;
  protected String contentType = null;
  protected long fileSize = 0;
  protected String extension = null;
  protected boolean isImage = false;

  /**
   * destFileName is not a constructor argument and stays null until setDestFileName is called. The
   * class id is stored in Document's inherited archiveClassId field.
   */
  public WikiFile(String fileName, String url, String contentType,
                  long fileSize, String extension, boolean isImage, String classId)
  {
    this.fileName = fileName;
    this.url = url;
    this.contentType = contentType;
    this.fileSize = fileSize;
    this.extension = extension;
    this.isImage = isImage;
    this.archiveClassId = classId;
  }

  @Override
  public String toString()
  {
    // destFileName and the archive class id are left out of this text.
    return "WikiFile[fileName:" + this.fileName + ", url=" + this.url
        + ", contentType=" + this.contentType + ", fileSize=" + this.fileSize
        + ", extension=" + this.extension + ", isImage=" + this.isImage + "]";
  }

  /** @return file name */
  public String getFileName()
  {
    return this.fileName;
  }

  /** @return url */
  public String getUrl()
  {
    return this.url;
  }

  /** @param url url */
  public void setUrl(String url)
  {
    this.url = url;
  }

  /** @return content-type */
  public String getContentType()
  {
    return this.contentType;
  }

  /** @return file size */
  public long getFileSize()
  {
    return this.fileSize;
  }

  /** @return file extension */
  public String getExtension()
  {
    return this.extension;
  }

  /** @return <code>true</code> if this file is an image */
  public boolean isImage()
  {
    return this.isImage;
  }
  
  /** @return destination file name */
  public String getDestFileName()
  {
    return this.destFileName;
  }
  
  /**
   * Only the destination name can be changed this way; the other values are fixed once
   * constructed, apart from the URL, which setUrl can replace.
   */
  public void setDestFileName( String destFileName )
  {
    this.destFileName = destFileName;
  }
}
