package com.sytavia.cubewiki.wiki.model;

import java.awt.image.BufferedImage;

public class WikiImage extends WikiFile
{
  /**
   * Width, height and maxDimension stay 0, and the image stays null, until their setters are
   * called.
   */
  private int                maxDimension = 0;

  private int                width;
  private int                height;
  private BufferedImage      image;

  public WikiImage(String fileName, String url, String contentType,
                   long fileSize, String extension, boolean isImage, String classId)
  {
    super( fileName, url, contentType, fileSize, extension, isImage, classId );
  }
  
  /**
   * creates a wiki image from a wiki file
   * @param file
   * @return the wiki image, <code>null</code> if the file is no image
   */
  public static WikiImage createInstance( WikiFile file )
  {
    // Copies the file fields plus destFileName and the version comment. The id, document, user and
    // current-version flag are not copied. Because getVersionComment turns null into "", the
    // copy's comment is never null, and as a side effect the source file's field is set to "".
    if( file.isImage() )
    {
      WikiImage image = new WikiImage( file.getFileName(),
                                       file.getUrl(),
                                       file.getContentType(), 
                                       file.getFileSize(),
                                       file.getExtension(),
                                       file.isImage(),
                                       file.getArchiveClassId() );
      image.setDestFileName( file.getDestFileName() );
      image.setVersionComment( file.getVersionComment() );
      return image;
    }
    else
      return null;
  }

  /** @return String representation of this object */
  @Override
  public String toString()
  {
    // Prefixes the preview size, e.g. "WIKI_IMAGE::[0x0]" before width and height are set.
    return "WIKI_IMAGE::[" + this.width + "x" + this.height + "]"
        + super.toString();
  }

  /** @return preview width */
  public int getWidth()
  {
    return this.width;
  }

  /** @param width preview width */
  public void setWidth(int width)
  {
    this.width = width;
  }

  /** @return preview height */
  public int getHeight()
  {
    return this.height;
  }

  /** @param height preview height */
  public void setHeight(int height)
  {
    this.height = height;
  }

  /** @param img image */
  public void setBufferedImage(BufferedImage img)
  {
    this.image = img;
  }

  /** @return preview image */
  public BufferedImage getBufferedImage()
  {
    return this.image;
  }

  /**
   * Maximale Breite oder Höhe des Bildes
   * @return Maximale Breite oder Höhe des Bildes
   */
  public int getMaxDimension()
  {
    return maxDimension;
  }

  /**
   * Setzt die maximale Breite oder Höhe des Bildes
   * @param maxDimension Die maximale Breite oder Höhe des Bildes
   */
  public void setMaxDimension(int maxDimension)
  {
    this.maxDimension = maxDimension;
  }
}
