/*
 * Stand-in for the host program: the user's web session. There is one per HTTP session and
 * sub-session name; the HTTP session keeps them in an attribute. A new web session is signed in to
 * the document server as a configured user (sign-in itself is not rebuilt):
 * - the user named by the request parameter "login" of the request that creates it,
 * - else the user this HTTP session was signed in as before,
 * - else the user of the setting host.user.
 */
package com.sytavia.cube.server.session.objects;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.ISession;
import com.sytavia.evITAWeb.api.components.Component;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;
import com.sytavia.evITAWeb.framework.EvitaWebSession;
import com.sytavia.evITAWeb.framework.GlobalProperties;
import com.sytavia.evITAWeb.scripting.global.GlobalScripting;
import com.sytavia.sedna.client.bluelineimpl.system.DocumentServer;

public class WebSession {
	private static final Logger LOG = Logger.getLogger(WebSession.class);

	private static final String SESSIONS_ATTRIBUTE = WebSession.class.getName() + ".sessions";
	private static final String LOGIN_ATTRIBUTE = WebSession.class.getName() + ".login";
	private static final String LOGIN_PARAMETER = "login";
	private static final String SUBSESSION_PARAMETER = "subsession";

	private final String subSessionName;
	private final String contextPath;
	private final String login;
	private final EvitaWebSession evitaWebSession;
	private final DMSSession dmsSession;
	private final DoxisServer doxisServer;
	private final Localization localization;
	private final UserPreferences userPreferences;
	private final WebSessionCache cache = new WebSessionCache();
	private final GlobalScripting globalScripting = new GlobalScripting();
	private final Map<String, Object> requestParameters = new ConcurrentHashMap<String, Object>();
	private WikiObjects wikiObjects;

	private WebSession(HttpServletRequest request, HttpSession httpSession, String subSessionName) {
		this.subSessionName = subSessionName;
		this.contextPath = request.getContextPath();
		this.evitaWebSession = EvitaWebSession.getEvitaWebSession(null);
		GlobalProperties settings = evitaWebSession.getGlobalProperties();

		DocumentServer documentServer = DocumentServer.getInstance();
		String requested = request.getParameter(LOGIN_PARAMETER);
		if (requested == null || requested.isEmpty()) {
			requested = (String) httpSession.getAttribute(LOGIN_ATTRIBUTE);
		}
		String defaultUser = settings.getGlobalProperty("host.user");
		ISession session = null;
		String user = requested;
		if (requested != null && !requested.isEmpty()) {
			try {
				session = documentServer.login(requested);
			} catch (BlueLineException e) {
				LOG.warn("Cannot sign in as " + requested + ", signing in as " + defaultUser, e);
			}
		}
		if (session == null) {
			user = defaultUser;
			if (user == null) {
				throw new IllegalStateException("The setting host.user names no user");
			}
			session = documentServer.login(user);
		}
		this.login = user;
		httpSession.setAttribute(LOGIN_ATTRIBUTE, user);
		this.dmsSession = new DMSSession(session, documentServer);
		this.doxisServer = new DoxisServer(setting(settings, "host.systemName", "wiki"),
				setting(settings, "host.serverName", "localhost"), setting(settings, "host.serverPort", ""), documentServer);
		this.localization = new Localization(Locale.forLanguageTag(setting(settings, "host.locale", "en")));
		this.userPreferences = new UserPreferences(setting(settings, "host.dateFormat", "dd.MM.yyyy"));

		// the parameters the session was opened with
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String value = request.getParameter(name);
			if (value != null) {
				requestParameters.put(name, value);
			}
		}
		LOG.info("Web session " + subSessionName + " signed in as " + user);
	}

	/**
	 * The web session of the request's sub-session parameter ("" without one).
	 */
	public static WebSession getWebSession(HttpServletRequest request) {
		return getWebSession(request, EvitaWebHelper.getValueWithoutNull(request.getParameter(SUBSESSION_PARAMETER)));
	}

	/**
	 * The web session of that sub-session name in the request's HTTP session; a new one is
	 * created and signed in if there is none.
	 */
	public static WebSession getWebSession(HttpServletRequest request, String subSession) {
		String name = EvitaWebHelper.getValueWithoutNull(subSession);
		HttpSession httpSession = request.getSession(true);
		Map<String, WebSession> sessions = getSessions(httpSession, true);
		synchronized (sessions) {
			WebSession webSession = sessions.get(name);
			if (webSession == null) {
				webSession = new WebSession(request, httpSession, name);
				sessions.put(name, webSession);
			}
			return webSession;
		}
	}

	/**
	 * True only if the web session of the request's sub-session exists and was ended (its
	 * document-server session was signed out).
	 */
	public static boolean isWebSessionInValid(HttpServletRequest request) {
		return isWebSessionInValid(request, EvitaWebHelper.getValueWithoutNull(request.getParameter(SUBSESSION_PARAMETER)), false);
	}

	/**
	 * As isWebSessionInValid(request) for that sub-session name; the flag is not used.
	 */
	public static boolean isWebSessionInValid(HttpServletRequest request, String subSession, boolean flag) {
		HttpSession httpSession = request.getSession(false);
		Map<String, WebSession> sessions = httpSession == null ? null : getSessions(httpSession, false);
		WebSession webSession = sessions == null ? null : sessions.get(EvitaWebHelper.getValueWithoutNull(subSession));
		return webSession != null && webSession.isEnded();
	}

	/**
	 * True if the web session was ended; the flag is not used.
	 */
	public static boolean isWebSessionInValid(WebSession webSession, boolean flag) {
		return webSession == null || webSession.isEnded();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, WebSession> getSessions(HttpSession httpSession, boolean create) {
		synchronized (WebSession.class) {
			Map<String, WebSession> sessions = (Map<String, WebSession>) httpSession.getAttribute(SESSIONS_ATTRIBUTE);
			if (sessions == null && create) {
				sessions = new ConcurrentHashMap<String, WebSession>();
				httpSession.setAttribute(SESSIONS_ATTRIBUTE, sessions);
			}
			return sessions;
		}
	}

	private static String setting(GlobalProperties settings, String name, String defaultValue) {
		String value = settings.getGlobalProperty(name);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	private boolean isEnded() {
		return !dmsSession.getSession().isValid();
	}

	/**
	 * The wiki's objects, created once: the wiki's Server, then its Session, for the descriptor
	 * profile of the setting host.descriptorProfile. Forms are on by the global property
	 * wikiFormsEnabled. If creating them fails, the next call tries again.
	 */
	public synchronized WikiObjects getWikiObjects() {
		if (wikiObjects == null) {
			GlobalProperties settings = evitaWebSession.getGlobalProperties();
			String profileId = settings.getGlobalProperty("host.descriptorProfile");
			String forms = settings.getGlobalProperty("wikiFormsEnabled");
			WikiObjects created = new WikiObjects(
					profileId == null ? null : DocumentServer.getInstance().getDescriptorProfile(profileId.trim()),
					forms != null && !"".equals(forms) && !"0".equals(forms) && !"false".equals(forms));
			wikiObjects = created;
			try {
				created.create(this);
			} catch (RuntimeException e) {
				wikiObjects = null;
				throw e;
			}
		}
		return wikiObjects;
	}

	public DMSSession getDMSSession() {
		return dmsSession;
	}

	public DoxisServer getDoxisServer() {
		return doxisServer;
	}

	public Localization getLocalization() {
		return localization;
	}

	public EvitaWebSession getEvitaWebSession() {
		return evitaWebSession;
	}

	public UserPreferences getUserPreferences() {
		return userPreferences;
	}

	public WebSessionCache getCache() {
		return cache;
	}

	/** The single-valued parameters of the request that opened this web session. */
	public Map<String, Object> getRequestParameters() {
		return requestParameters;
	}

	public GlobalScripting getGlobalScripting() {
		return globalScripting;
	}

	/**
	 * The stand-in host shows no masks of its own in tabs, so no mask is registered under any id.
	 */
	public Component getMaskById(String id) {
		return null;
	}

	/**
	 * The user holds every client right except those listed (comma-separated) in the setting
	 * host.deniedRights.<login>.
	 */
	public boolean checkRight(String rightId) {
		String denied = evitaWebSession.getGlobalProperties().getGlobalProperty("host.deniedRights." + login);
		return denied == null || !Arrays.asList(denied.trim().split("\\s*,\\s*")).contains(rightId);
	}

	public String getSubSessionName() {
		return subSessionName;
	}

	public String getContextPath() {
		return contextPath;
	}

	/** The wiki is set up if the configured descriptor profile exists. */
	public boolean isWikiEnabled() {
		return getWikiObjects().getDescriptorProfile() != null;
	}

	public String getSystemNameOrId() {
		return doxisServer.getName();
	}

	/** The setting host.installationId, else the server name. */
	public String getServerNameOrInstallationId() {
		return setting(evitaWebSession.getGlobalProperties(), "host.installationId", doxisServer.getServerName());
	}

	/**
	 * The error id under which the error page names the exception (the stand-in keeps no exceptions).
	 */
	public String addException(Exception exception) {
		return UUID.randomUUID().toString();
	}
}
