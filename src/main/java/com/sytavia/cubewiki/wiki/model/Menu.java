/*
 * Keeps menu groups in insertion order; getGroups returns them as an array.
 */
package com.sytavia.cubewiki.wiki.model;

import java.util.LinkedList;
import java.util.List;

public class Menu
{
  private List<MenuGroup> groups;

  /**
   * Constructor
   */
  public Menu()
  {
    this.groups = new LinkedList<MenuGroup>();
  }

  public void addGroup(MenuGroup group)
  {
    this.groups.add(group);
  }

  public void addGroup(MenuGroup group, int position)
  {
    // The position must lie from 0 to the current group count, otherwise List.add throws
    // IndexOutOfBoundsException.
    this.groups.add(position, group);
  }

  public MenuGroup[] getGroups()
  {
    // A new array is built on each call, so reordering it leaves the menu's list untouched.
    return this.groups.toArray(new MenuGroup[this.groups.size()]);
  }
}
