package com.sytavia.cubewiki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.sytavia.cube.server.HostServlet;
import com.sytavia.evITAWeb.framework.EvitaWebSession;

/**
 * Drives WikiServlet and ImageServlet as the host joins them: one web app at /webcube, the
 * document server stand-in behind it. Each instance is one user's browser (an HTTP session).
 */
public class WikiTestSupport {

	/**
	 * Resources are read from the source tree, so templates are the ones under src/main/webapp.
	 */
	public static final MockServletContext CONTEXT = new MockServletContext("file:src/main/webapp");

	/**
	 * The servlets are static: every instance and every test class shares them, and they are
	 * initialised once per JVM.
	 */
	public static final WikiServlet WIKI = new WikiServlet();

	public static final ImageServlet IMAGES = new ImageServlet();

	public static final HostServlet HOST = new HostServlet();

	static {
		// The context path is set before init, so the servlets and every link they render see
		// /webcube.
		CONTEXT.setContextPath("/webcube");
		try {
			WIKI.init(new MockServletConfig(CONTEXT, "wiki"));
			IMAGES.init(new MockServletConfig(CONTEXT, "cubewikiimage"));
			HOST.init(new MockServletConfig(CONTEXT, "host"));
		} catch (ServletException e) {
			// A static initialiser cannot throw a checked exception; wrapping it makes loading
			// this class fail.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One session per instance: requests from one instance share state, and two instances act as
	 * two users.
	 */
	private final MockHttpSession httpSession = new MockHttpSession(CONTEXT);

	private final String login;

	/** A browser of the host's default user. */
	public WikiTestSupport() {
		this(null);
	}

	/** A browser signed in as that user. */
	public WikiTestSupport(String login) {
		this.login = login;
	}

	/** Sets a global property of the host, as its administrator would; null unsets it. */
	public static void setGlobalProperty(String name, String value) {
		EvitaWebSession.getEvitaWebSession(null).getGlobalProperties().setGlobalProperty(name, value);
	}

	/** A request to /webcube/wiki + pathInfo, with name/value pairs as parameters. */
	public MockHttpServletRequest request(String method, String pathInfo, String... params) {
		// MockHttpServletRequest does not derive context path, servlet path or path info from the
		// URI, so prepare sets all three to match it.
		return prepare(new MockHttpServletRequest(CONTEXT, method, "/webcube/wiki" + pathInfo), pathInfo, params);
	}

	/**
	 * A multipart POST to /webcube/wiki + pathInfo with one file and the form fields; params go
	 * into the query string, as the upload form's action has them.
	 */
	public MockHttpServletRequest multipart(String pathInfo, String fileName, byte[] data, String[] fields, String... params) throws IOException {
		// The boundary must not occur in any field or in data, or the body would be split there.
		String boundary = "----wikiTestBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		// The file part comes last and is always sent as application/octet-stream, whatever
		// fileName says.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		// The closing delimiter needs the CRLF before it and "--" after it.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The mock does not parse a multipart body into parameters, so params reach the servlet
		// only through the query.
		MockHttpServletRequest request = request("POST", pathInfo, params);
		request.setContentType("multipart/form-data; boundary=" + boundary);
		request.setContent(body.toByteArray());
		return request;
	}

	private MockHttpServletRequest prepare(MockHttpServletRequest request, String pathInfo, String[] params) {
		request.setContextPath("/webcube");
		request.setServletPath("/wiki");
		request.setPathInfo(pathInfo);
		request.setSession(httpSession);
		request.setParameter("subsession", "test");
		if (login != null) {
			// login is set only when given; the no-argument browser sends none.
			request.setParameter("login", login);
		}
		for (int i = 0; i < params.length; i += 2) {
			// addParameter appends, so a name given twice gets two values.
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	public MockHttpServletResponse get(String pathInfo, String... params) throws Exception {
		return send(request("GET", pathInfo, params));
	}

	public MockHttpServletResponse post(String pathInfo, String... params) throws Exception {
		return send(request("POST", pathInfo, params));
	}

	/** Sends a request to WikiServlet through its service method, as the container does. */
	public MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		WIKI.service(request, response);
		return response;
	}

	/** The name/value pairs of a link's query string, decoded. */
	public static String[] queryParams(String link) throws IOException {
		List<String> params = new ArrayList<String>();
		// Without a '?', indexOf gives -1 and the whole link is parsed; split with limit 2 keeps
		// any later '=' in the value.
		for (String pair : link.substring(link.indexOf('?') + 1).split("&")) {
			String[] nameValue = pair.split("=", 2);
			// A pair without '=' is dropped.
			if (nameValue.length == 2) {
				// URLDecoder also turns '+' into a space.
				params.add(URLDecoder.decode(nameValue[0], "UTF-8"));
				params.add(URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		return params.toArray(new String[0]);
	}

	/** Follows a link to the web app's root, where the host stand-in answers (HostServlet). */
	public MockHttpServletResponse host(String link) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(CONTEXT, "GET", "/webcube/");
		request.setContextPath("/webcube");
		request.setSession(httpSession);
		String[] params = queryParams(link);
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		HOST.service(request, response);
		return response;
	}

	/** GET /webcube/cubewikiimage?image=... */
	public MockHttpServletResponse image(String image) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(CONTEXT, "GET", "/webcube/cubewikiimage");
		request.setContextPath("/webcube");
		request.setServletPath("/cubewikiimage");
		request.setSession(httpSession);
		request.setParameter("subsession", "test");
		request.setParameter("image", image);
		MockHttpServletResponse response = new MockHttpServletResponse();
		IMAGES.service(request, response);
		return response;
	}
}
