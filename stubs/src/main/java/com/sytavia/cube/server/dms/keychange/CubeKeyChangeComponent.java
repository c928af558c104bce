/*
 * Stand-in for the host program: the host's key-change mask.
 */
package com.sytavia.cube.server.dms.keychange;

import com.sytavia.evITAWeb.api.components.Component;

public class CubeKeyChangeComponent implements Component {
}
