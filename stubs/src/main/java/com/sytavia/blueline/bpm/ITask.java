/*
 * Stand-in for the document server's client API: the interface ITask.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline.bpm;

import com.sytavia.blueline.IInformationObject;

public interface ITask extends IInformationObject {
}
