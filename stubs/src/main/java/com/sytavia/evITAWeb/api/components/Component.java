/*
 * Stand-in for the host program: a UI mask of the host (for example the one shown in a tab).
 */
package com.sytavia.evITAWeb.api.components;

public interface Component {
}
