/*
 * Stand-in for the host program: the folder for uploaded files.
 */
package com.sytavia.cube.server.common.upload;

import java.io.File;

import com.sytavia.evITAWeb.framework.EvitaWebSession;

public class UploadHelper {

	/**
	 * The setting host.uploadDir, or the folder cubewiki-upload in the system's temporary folder.
	 * The folder is created if it does not exist.
	 */
	public static String getUploadDirectoryPath(EvitaWebSession session) {
		String configured = session == null ? null : session.getGlobalProperties().getGlobalProperty("host.uploadDir");
		File directory = (configured == null || configured.trim().isEmpty())
				? new File(System.getProperty("java.io.tmpdir"), "cubewiki-upload")
				: new File(configured.trim());
		directory.mkdirs();
		return directory.getAbsolutePath();
	}
}
