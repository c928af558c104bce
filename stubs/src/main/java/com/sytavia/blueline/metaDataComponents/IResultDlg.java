/*
 * Stand-in for the document server's client API: the interface IResultDlg.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline.metaDataComponents;

public interface IResultDlg {
	IResultControl[] getControls();
}
