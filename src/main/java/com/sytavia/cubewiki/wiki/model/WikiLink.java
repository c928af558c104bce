package com.sytavia.cubewiki.wiki.model;

import java.util.Map;
import java.util.TreeMap;

public class WikiLink
{
  private String                   topic;
  private String                   namespace;
  private String                   customNamespace;
  private String                   label     = null;
  private String                   special;
  private boolean                  isSpecial = false;
  private boolean                  isCurrent = false;
  private boolean                  exists    = true;
  /**
   * Kept as a TreeMap, so parameters iterate in key order. exists starts true until setExists
   * changes it.
   */
  private Map<String, String>      params    = new TreeMap<String, String>();

  /**
   * Constructor of WikiLink
   * @param topic WikiLink topic (without namespace) 
   */
  public WikiLink(String topic)
  {
    // Leaves the label null and sets both namespace and custom namespace to "".
    this(topic, "", null, "");
  }

  /**
   * @param topic WikiLink topic (without namespace), also used as label
   * @param namespace namespace
   */
  public WikiLink(String topic, String namespace)
  {
    // The topic doubles as the label.
    this(topic, namespace, topic, "");
  }

  /** 
   * @param topic WikiLink topic (without namespace) 
   * @param namespace namespace
   * @param label Link label
   */
  public WikiLink(String topic, String namespace, String label)
  {
    this(topic, namespace, label, "");
  }
  
  /**
   * @param topic WikiLink topic (without namespace)
   * @param namespace namespace
   * @param label Link label
   * @param customNamespace custom namespace
   */
  public WikiLink(String topic, String namespace, String label, String customNamespace)
  {
    this.topic = topic;
    this.namespace = namespace;
    this.label = label;
    this.customNamespace = customNamespace;
  }

  /** @return topic */
  public String getTopic()
  {
    return this.topic;
  }
  
  /** @return custom-namespace topic */
  public String getCnsTopic()
  {
    // Only the empty string counts as no custom namespace. Example: custom namespace "Dev" and
    // topic "Setup" give "Dev:Setup".
    return "".equals( this.customNamespace )
      ? this.topic : this.customNamespace + ":" + this.topic;
  }
  
  /** @return label including namespace */
  public String getLabelForExistanceCheck()
  {
    // Only the exact, case-sensitive namespace "CATEGORY" is put in front. Example: "CATEGORY",
    // "Dev" and "Setup" give "CATEGORY:Dev:Setup". Any other namespace gives the same result as
    // getCnsTopic.
    if( "CATEGORY".equals( this.namespace ) )
    {
      return "".equals( this.customNamespace ) 
        ? this.namespace + ":" + this.topic
        : this.namespace + ":" + this.customNamespace + ":" + this.topic;
    }
    else
      return "".equals( this.customNamespace ) 
        ? this.topic
        : this.customNamespace + ":" + this.topic;
  }

  /** @return namespace */
  public String getNamespace()
  {
    return this.namespace;
  }

  /** @return custom namespace */
  public String getCustomNamespace()
  {
    return this.customNamespace;
  }

  /** @param namespace namespace */
  public void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }

  /** @param customNamespace custom namespace */
  public void setcustomNamespace(String customNamespace)
  {
    this.customNamespace = customNamespace;
  }

  /** @return <code>true</code> if this is a special link
   *          (e.g. links beginning with "Image:") */
  public boolean isSpecial()
  {
    return this.isSpecial;
  }

  public void setSpecial(boolean isSpecial)
  {
    this.isSpecial = isSpecial;
  }

  /**
   * @return <code>true</code> if this links points to the
   * 					current page, <code>false</code> otherwise
   */
  public boolean isCurrent()
  {
    return this.isCurrent;
  }

  /** @param isCurrent <code>true</code> if this links points to the
   *          current page, <code>false</code> otherwise */
  public void setCurrent(boolean isCurrent)
  {
    this.isCurrent = isCurrent;
  }

  /** @return label (text between [[ and ]]) */
  public String getLabel()
  {
    return label;
  }

  /** @param label label (text between [[ and ]]) */
  public void setLabel(String label)
  {
    this.label = label;
  }

  /** @return <code>true</code> if a wiki page for this link exists,
   * 					<code>false</code> otherwise */
  public boolean exists()
  {
    return this.exists;
  }

  /** @param exists <code>true</code> if a wiki page for this link exists,
   *          <code>false</code> otherwise */
  public void setExists(boolean exists)
  {
    this.exists = exists;
  }
  
  /**
   * Returns the live map, so changes to it change this link.
   */
  public Map<String, String> getParams()
  {
    return this.params;
  }
  
  /**
   * A repeated key replaces the earlier value.
   */
  public void addParam(String key, String value)
  {
    params.put(key, value);
  }
}
