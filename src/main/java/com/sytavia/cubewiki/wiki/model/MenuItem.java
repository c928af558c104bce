/*
 * Menu entry holding label, caption, target url and icon, all set in the constructor and only read
 * afterwards. The menu parser fills a blank label from the target and a blank caption from the
 * label.
 */
package com.sytavia.cubewiki.wiki.model;

public class MenuItem
{
  private String label;
  private String caption;
  private String url;
  private String icon;

  public MenuItem(String label, String caption, String url, String icon)
  {
    this.label = label;
    this.caption = caption;
    this.url = url;
    this.icon = icon;
  }

  public String getLabel()
  {
    return this.label;
  }

  public String getCaption()
  {
    return this.caption;
  }

  public String getUrl()
  {
    return this.url;
  }

  public String getIcon()
  {
    return this.icon;
  }
}
