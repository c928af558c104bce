/*
 * Stand-in for the host program: the host's scripts for wiki pages shown in its windows. The
 * stand-in host has no main window of its own, so the functions act on the wiki window itself. Its
 * newest-version chooser asks nothing: it answers with the newest version.
 */
package com.sytavia.evITAWeb.cube;

public class CubeHelper {

	/**
	 * A script block that defines getMainWindow() and the functions the wiki calls on it, unless
	 * the main window already has them. The path prefix is not needed, as nothing is loaded.
	 */
	public static String getJavascripts(String pathPrefix) {
		return "<script type=\"text/javascript\">\n"
				+ "function getMainWindow() {\n"
				+ "\tvar main = window.top;\n"
				+ "\tif (!main.openinfodialog4wiki) {\n"
				+ "\t\tmain.openinfodialog4wiki = function(title, message, win) { alert(title + ': ' + message); };\n"
				+ "\t\tmain.openNewestVersionChooser4wiki = function(win, link) { win.location.href = link + '&version=newest'; };\n"
				+ "\t\tmain.updateTabWithNewDocId = function(docId, topic) { main.location.href = encodeURIComponent(topic) + '?docid=' + encodeURIComponent(docId); };\n"
				+ "\t\tmain.reloadNavigation = function() {};\n"
				+ "\t}\n"
				+ "\treturn main;\n"
				+ "}\n"
				+ "</script>";
	}
}
