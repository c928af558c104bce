/*
 * Stand-in for the host program: the Velocity engine for templates of the web app.
 */
package com.sytavia.cube.server;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;

public class VelocityHelper {

	/**
	 * An initialised engine that loads templates from that folder of the web app. The folder is
	 * found through the servlet context; where the context has no real path for it (an unpacked
	 * web app is not available), the folder under src/main/webapp of the working directory is used.
	 */
	public static VelocityEngine getEngine(ServletContext context, String path) {
		String folder = path.startsWith("/") ? path : "/" + path;
		String realPath = context == null ? null : context.getRealPath(folder);
		if (realPath == null || !new File(realPath).isDirectory()) {
			realPath = new File("src/main/webapp" + folder).getAbsolutePath();
		}

		VelocityEngine engine = new VelocityEngine();
		engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "file");
		engine.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
		engine.setProperty("file.resource.loader.path", realPath);
		engine.setProperty("file.resource.loader.cache", "true");
		engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		engine.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
		engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
		engine.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, "org.apache.velocity");
		engine.init();
		return engine;
	}
}
