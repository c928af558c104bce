/*
 * Named group of menu items, kept in the order they were added; getItems returns a new array, so
 * callers never get hold of the group's own list.
 */
package com.sytavia.cubewiki.wiki.model;

import java.util.LinkedList;
import java.util.List;

public class MenuGroup
{
  private String name;
  private List<MenuItem> items;

  public MenuGroup(String name)
  {
    this.name = name;
    this.items = new LinkedList<MenuItem>();
  }

  public void addItem(MenuItem item)
  {
    this.items.add(item);
  }

  public String getName()
  {
    return this.name;
  }

  public MenuItem[] getItems()
  {
    return this.items.toArray(new MenuItem[this.items.size()]);
  }
}
