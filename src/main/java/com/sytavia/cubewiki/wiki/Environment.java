package com.sytavia.cubewiki.wiki;

import com.sytavia.cube.server.common.upload.UploadHelper;
import com.sytavia.cubewiki.wiki.provider.DoxisProvider;
import com.sytavia.cubewiki.wiki.render.CubeWikiEngine;
import com.sytavia.cubewiki.wiki.server.ServerManager;
import com.sytavia.cubewiki.wiki.session.SessionManager;
import com.sytavia.cubewiki.wiki.template.TemplateEngine;
import com.sytavia.evITAWeb.framework.EvitaWebSession;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Class Environment - holding application configuration settings, references to
 * application objects.
 */
public final class Environment {

	private static final Logger		log 					= Logger.getLogger(Environment.class.getName());

	// property keys
	public static final String		PROP_RESOURCE_BUNDLE	= "resource-bundle";
	public static final String		PROP_BASE_FILE_DIR		= "base-dir";
	public static final String		PROP_EDITOR_IMAGEPATH	= "editor-image-dir";
	public static final String		PROP_ENGINE				= "engine";
	public static final String		PROP_PROVIDER			= "provider";
	public static final String		PROP_TEMPLATE_MAIN 		= "template-main";
	public static final String		PROP_TEMPLATE_LOGIN 	= "template-login";
	public static final String		PROP_VELOCITY_LOADER	= "velocity-loader";
	public static final String		PROP_VELOCITY_CLASS		= "velocity-classloader";
	public static final String		PROP_VELOCITY_PATH		= "velocity-resource-path";
	public static final String		PROP_LOCALE				= "locale";
	public static final String		PROP_PROFILE_FILE		= "profiles-file";
	public static final String		PROP_SCRIPTING_FILE		= "scripting-file";
	public static final String		PROP_CACHE_INDIVIDUAL_SIZE	= "cache-size";
	public static final String		PROP_CACHE_MAX_AGE		= "cache-age";
	public static final String		PROP_CACHE_MAX_IDLE_AGE	= "cache-idle-age";
	public static final String		PROP_CACHE_TOTAL_SIZE	= "cache-total-size";
	public static final String		PROP_CACHE_DIR			= "cache-dir";
	public static final String		PROP_FILE_MAX_FILE_SIZE	= "file-maxsize";
	public static final String		PROP_FILE_BLACKLIST		= "file-blacklist";
	public static final String		PROP_FILE_BLACKLIST_TYPE	= "file-list-type";
	public static final String		PROP_FILE_WHITELIST		= "file-whitelist";
	public static final String		PROP_FILE_IMAGETYPELIST	= "file-imagetypelist";
	public static final String		PROP_FILE_UPLOAD_DIR	= "file-upload-dir";
	public static final String		PROP_IMAGE_RESIZE_INCREMENT	= "image-resize-increment";
	public static final String		PROP_IMAGE_SIZE			= "image-size";
	public static final String		PROP_IMAGE_CACHE_URL	= "image-cache-url";
	public static final String		PROP_IMAGE_BASE_URL		= "image-base-url";
	public static final String		PROP_TABLE_LIST_COUNT	= "table-list-count";
	public static final String		PROP_PROVIDER_UPDATE_INTERVAL = "provider-update-interval";
	public static final String PROP_LOG_PATTERN = "log-pattern";
	public static final String PROP_LOG_LIMIT = "log-limit";
	public static final String PROP_LOG_COUNT = "log-count";
	public static final String PROP_LOG_APPEND = "log-append";
	public static final String PROP_LOG_LEVEL = "log-level";
	public static final String PROP_LOG_TIMESTAMP = "log-timestamp";

	public static final String		DOCID = "docid";
	public static final String		IS_IN_TAB = "intab";
	public static final String		FROM = "from";
	public static final String		CONTENT_TYPE = "contenttype";
	public static final String		EMBED_SIDEBAR = "embedSidebar";
	public static final String		EDIT_FORMDATA = "editformdata";

	public static final String		WIKI_API_CATEGORY1		= "wiki.api.category1";
	public static final String		WIKI_API_IMAGE1			= "wiki.api.image1";
	public static final String		WIKI_API_TEMPLATE1		= "wiki.api.template1";
	public static final String		WIKI_API_CATEGORY2		= "wiki.api.category2";
	public static final String		WIKI_API_IMAGE2			= "wiki.api.image2";
	public static final String		WIKI_API_TEMPLATE2		= "wiki.api.template2";

	public static final String		REDIRECTED_FROM_TOPIC	= "redirectedfromtopic";
	public static final String		REDIRECTED_FROM_DOCID	= "redirectedfromdocid";
	public static final String		REDIRECT     			= "redirect";
	public static final String		REDIRECT_NO				= "no";

	public static final String		NAME					= "name";
	public static final String		VIEW					= "view";			// the view page served by wiki
	public static final String		NEW						= "new";
	public static final String	    VIEW_BUTTON_IN_EDITPAGE = "ViewButtonInEditPage";
	public static final String		DISAMBIGUATION			= "disambiguation";
	public static final String		HIGHLIGHTING			= "highlighting";
	public static final String		USER_SESSION			= "wiki-session";
	public static final String		SESSION_HISTORY			= "session-history";
	public static final String		ENV_CONTEXT				= "env-context";
	public static final String		ATT_UPLOADED_FILES		= "uploaded-files";

	// values to parameter PROP_FILE_BLACKLIST_TYPE
	public static final int			UPLOAD_ALL				= 0;
	public static final int			UPLOAD_NONE				= 1;
	public static final int			UPLOAD_BLACKLIST		= 2;
	public static final int			UPLOAD_WHITELIST		= 3;

	// namespaces
	public static final String		NS_PAGE					= "PAGE";
	public static final String		NS_IMAGE				= "IMAGE";
	public static final String		NS_FILE					= "FILE";
	public static final String		NS_CATEGORY         	= "CATEGORY";
	public static final String		NS_TEMPLATE				= "TEMPLATE";
	
	public static final String 		NS_SPECIAL_DOCUMENTID	= "DOCUMENTID";
	public static final String 		NS_SPECIAL         		= "SPECIAL";
	public static final String 		NS_FORM                	= "FORM";
	public static final String 		NS_FORMDATA            	= "FORMDATA";
	public static String[]  NS_CUSTOM_ARR = null;

	public static final String 		SUBSESSION              = "subsession";
	public static final String 		TABSESSION              = "tabsession";

	private static volatile List<String>  	specialPages;
	//The category in German text
	public static final String		NS_CATEGORY_GERMAN       = "KATEGORIE";
	//The category in English text
	public static final String		NS_CATEGORY_ENGLISH       = "CATEGORY";
	public static final Map<String, String> NS_CATEGORIES = new HashMap<String , String>();

	//The image in German text
	public static final String		NS_IMAGE_GERMAN       = "BILD";
	//The image in English text
	public static final String		NS_IMAGE_ENGLISH       = "IMAGE";
	public static final Map<String, String> NS_IMAGES = new HashMap<String, String> ();

	// The strings for quicksearch
	public static final String WIKI_SEARCH_VALUE="quickSearchValue";
	public static final String WIKI_SEARCH_SHORTCUT="quickSearchShortcut";
	//The DMS search in German text
	public static final String DMSSEARCH_GERMAN       = "DMSSUCHE";
	//The DMS search in English text
	public static final String		DMSSEARCH_ENGLISH       = "DMSSEARCH";
	public static final Map<String, String> DMSSEARCH= new HashMap<String , String>();

	// descriptor names
	public static final String		DESC_NAME_CATEGORY		= "Category";
	public static final String		DESC_NAME_NAMESPACE		= "Namespace";
	public static final String		DESC_NAME_CUSTOMNAMESPACE	= "CustomNamespace";
	public static final String		DESC_NAME_TITLE			= "Title";
	public static final String		DESC_NAME_ALIAS	        = "Alias";
	public static final String      DESC_NAME_FORMID        = "WikiFormId";
	public static final String		DESC_NAME_TYPE			= "Type";
	public static final String		DESC_NAME_LANGUAGE		= "Language";

	private static Environment		instance				= null;
	private static Properties		props					= null;
	private static ServletContext	context					= null;
	private static CubeWikiEngine				engine		= null;
	private static DoxisProvider	provider		    	= null;
	private static TemplateEngine	template				= null;
	private static ServerManager	serverManager			= null;
	private static SessionManager   sessionManager			= null;
	private static boolean 			setUp					= false;

	// created after the fields above so the defaults are not reset
	static {
		// The constructor fills props and the namespace maps, so this must run after the field
		// initializers above; those assign null to props and would otherwise discard everything
		// initDefaults stored.
		instance = new Environment();
	}


	/**
	 * Constructor
	 */
	private Environment() {
		// Every setting is stored in this one static table; put() and setUp() write into it, so
		// values changed at runtime are seen by all callers.
		props = new Properties();
		// Defaults go in first, so any later put() or setUp() entry with the same key replaces
		// them.
		initDefaults();
	}

	/**
	 * Initializes default (built-in) environment settings.
	 */
	private static void initDefaults() {
		// Only the keys of these maps are used, by containsKey with an upper-cased name, so the
		// empty values carry no meaning. Both the English and German spellings are accepted, e.g.
		// "Kategorie" and "category" both count as a category.
		NS_CATEGORIES.put(NS_CATEGORY_ENGLISH, "");
		NS_CATEGORIES.put(NS_CATEGORY_GERMAN, "");
		NS_IMAGES.put(NS_IMAGE_ENGLISH, "");
		NS_IMAGES.put(NS_IMAGE_GERMAN, "");
		DMSSEARCH.put(DMSSEARCH_ENGLISH, "");
		DMSSEARCH.put(DMSSEARCH_GERMAN, "");
		props.put(PROP_ENGINE, "com.sytavia.cubewiki.wiki.render.CubeWikiEngine");
		props.put(PROP_PROVIDER, "com.sytavia.cubewiki.wiki.provider.DoxisProvider");
		props.put(PROP_CACHE_INDIVIDUAL_SIZE, "500");       // size in number of cache-entries
		props.put(PROP_CACHE_MAX_AGE, "300");       // size in seconds
		props.put(PROP_CACHE_MAX_IDLE_AGE, "150");  // size in seconds
		props.put(PROP_CACHE_TOTAL_SIZE, "1000");			// size in number of cache-entries all together
		props.put(PROP_CACHE_DIR, "cache");
		// Extension lists are plain comma-separated text with no spaces; the image type list
		// further down does contain spaces, so code reading it has to trim each entry.
		props.put(PROP_FILE_BLACKLIST, "bat,bin,exe,htm,html,js,jsp,php,sh"); // reserved file types
		props.put(PROP_FILE_WHITELIST, "bmp,gif,jpeg,jpg,pdf,png,properties,svg,txt,zip");
		props.put(PROP_FILE_IMAGETYPELIST, "bmp, gif, jpeg, jpg, png");
		props.put(PROP_FILE_MAX_FILE_SIZE, "2000000");		// byte
		// Stored as text; with UPLOAD_WHITELIST (3) as the default, only the whitelist extensions
		// are accepted unless this is changed.
		props.put(PROP_FILE_BLACKLIST_TYPE, String.valueOf(UPLOAD_WHITELIST));
		props.put(PROP_FILE_UPLOAD_DIR, "upload");
		props.put(PROP_IMAGE_RESIZE_INCREMENT, "10");
		props.put(PROP_IMAGE_SIZE, "500");
		props.put(PROP_IMAGE_CACHE_URL, "/cubewikiimage?image=");
		// The ${image} placeholder is left in the value for the caller to fill in; nothing here
		// replaces it.
		props.put(PROP_IMAGE_BASE_URL, "/webcube/cubewikiimage?image=${image}");
		props.put(PROP_TABLE_LIST_COUNT, "10");
		props.put(PROP_PROVIDER_UPDATE_INTERVAL, "3600");      // size in seconds
		props.put(PROP_VELOCITY_LOADER, "webapp");
		props.put(PROP_VELOCITY_CLASS, "org.apache.velocity.tools.view.servlet.WebappLoader");
		props.put(PROP_VELOCITY_PATH, "/resources/vm");
		props.put(WIKI_API_CATEGORY1, "Category");
		props.put(WIKI_API_IMAGE1, "Image");
		props.put(WIKI_API_TEMPLATE1, "Template");
		props.put(WIKI_API_CATEGORY2, "Category");
		props.put(WIKI_API_IMAGE2, "Image");
		props.put(WIKI_API_TEMPLATE2, "Template");
	}

	/**
	 * Initializes special pages.
	 */
	private static void initSpecialPages() {
		// Entries are lower-cased so that isSpecialPage, which lower-cases its argument, matches
		// regardless of case, e.g. "Search" and "SEARCH".
		// The list is filled before it is published, so other threads never see it half built.
		List<String> pages = new LinkedList<String>();
		pages.add(NS_CATEGORY.toLowerCase());
		pages.add("search".toLowerCase());
		pages.add("edit".toLowerCase());
		pages.add("upload".toLowerCase());
		specialPages = pages;
	}

	/**
	 * Is the topic a special page. Check for matches in the specialPages List.
	 * @param page The page
	 * @return True if the page is special
	 */
	public static boolean isSpecialPage(String page) {
		if(page == null) {
			return false;
		}
		// Built lazily on the first call without synchronization; concurrent first calls may each
		// build a full list, and the result is the same either way.
		if (specialPages == null) {
			initSpecialPages();
		}
		return specialPages.contains(page.toLowerCase());
	}

	/**
	 * Singleton method.
	 * @return The instance of the class.
	 */
	public static Environment getInstance() {
		return instance;
	}

	/**
	 * Get the matching property by declared key from the props storage.
	 * @param key The key
	 * @return The value, or null if the property does not exist
	 */
	public static String get(String key) {
		// Returns null for an absent key; getBoolean does not check for that.
		return props.getProperty(key, null);
	}

	/**
	 * Checks the property for boolean.
	 * @param key
	 * @return True if the value is true
	 */
	public static boolean getBoolean(String key) {
		// Throws NullPointerException when the key is absent. Only the exact lowercase text "true"
		// gives true; "TRUE" or "yes" give false.
		return get(key).equals(Boolean.TRUE.toString());
	}

	/**
	 * Check if property is existing.
	 * @param key Name of the property
	 * @return True if property exists
	 */
	public static boolean containsKey(String key) {
		return props.containsKey(key);
	}

	/**
	 * Put a property with value into props storage.
	 * @param key Name of the property
	 * @param value Value of the property
	 */
	public static void put(String key, String value) {
		// Properties rejects a null key or value with NullPointerException.
		props.put(key, value);
	}

	/**
	 * Get the keys from props storage.
	 * @return The keys
	 */
	public static Enumeration<Object> getKeys() {
		return props.keys();
	}

	/**
	 * Get used WikiEngine for rendering.
	 * @return WikiEngine
	 */
	public static CubeWikiEngine getEngine() {
		return engine;
	}

	/**
	 * Get the wiki content provider.
	 * @return DoxisProvider
	 */
	public static DoxisProvider getProvider() {
		return provider;
	}

	/**
	 * Get used TemplateEngine for this wiki.
	 * @return TemplateEngine
	 */
	public static TemplateEngine getTemplate() {
		return template;
	}

	/**
	 * Get used ServerManager for this wiki.
	 * @return ServerManager
	 */
	public static ServerManager getServerManager() {
		return serverManager;
	}

	/**
	 * Get the SessionManager for this wiki.
	 * @return SessionManager
	 */
	public static SessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * Gets the ServletContext of used servlet engine.
	 * @return ServletContext
	 */
	public static ServletContext getContext() {
		return context;
	}

	/**
	 * Set the servlet context.
	 * @param context ServletContext of used servlet engine
	 */
	public static void setContext(ServletContext context) {
		Environment.context = context;
	}

	/**
	 * Initializes provider, engine, template, managers, directories and cache.
	 * @param context The context
	 * @param session The session used to determine the upload directory
	 */
	public static void setUp(ServletContext context, EvitaWebSession session) {
		// Order matters: the provider and engine are stored as context attributes, and the loaders
		// read class names from props, so any overrides must be put before this call.
		Environment.context = context;

		loadProvider(context);
		loadWikiEngine(context);
		loadTemplate(context);
		initServerManager();
		initSessionManager();

		// A trailing slash is appended so file names can be concatenated directly; getRealPath can
		// return null in an unexpanded deployment, which would yield "null/".
		String baseFileDir = Environment.getBaseDir(context) + "/";
		props.put(PROP_BASE_FILE_DIR, baseFileDir);

		String uploadDir = UploadHelper.getUploadDirectoryPath(session);
		// This replaces the default "upload" entry with a path taken from the session of whoever
		// triggered the first setup.
		props.put(PROP_FILE_UPLOAD_DIR, uploadDir);

		WikiCache.initialize();

		// The flag is set last, so if an earlier step throws, runSetUp will try the whole setup
		// again on the next call.
		setUp = true;
	}

	/**
	 * Runs the setUp method of Environment only in case it has not been run yet.
	 * @param context The context
	 */
	public static synchronized void runSetUp(ServletContext context, EvitaWebSession session) {
		// Synchronized so concurrent first requests run setUp only once; calling setUp directly
		// bypasses both this guard and the flag check.
		if (!setUp) {
			Environment.setUp(context, session);
		}
	}

	/**
	 * Load the provider class.
	 * @param context The context
	 */
	private static void loadProvider(ServletContext context) {
		// create instance of provider
		try {
			// Cleared first so that a failed load leaves null, not an earlier instance; the error
			// is thrown on, so setUp is not marked done and runs again on the next call.
			provider = null;
			provider = (DoxisProvider)Class.forName(props.getProperty(Environment.PROP_PROVIDER)).newInstance();
			log.info("Provider "+props.getProperty(Environment.PROP_PROVIDER)+" initialized");
		}
		catch (final RuntimeException e) {
			log.error("Error:", e);
			throw e;
		}
		catch (final ClassNotFoundException e) {
			log.error("Error:", e);
			throw new IllegalStateException(e);
		}
		catch (final InstantiationException e) {
			log.error("Error:", e);
			throw new IllegalStateException(e);
		}
		catch (final IllegalAccessException e) {
			log.error("Error:", e);
			throw new IllegalStateException(e);
		}
		context.setAttribute(PROP_PROVIDER, provider);
	}

	/**
	 * Load wikiEngine.
	 * @param context The context
	 */
	private static void loadWikiEngine(ServletContext context) {
		// create instance of wiki render engine
		try {
			engine = null;
			// The class named in props must have a public no-argument constructor and be a
			// CubeWikiEngine; a ClassCastException is caught as a RuntimeException, and the engine
			// stays null while the error is thrown on.
			engine = (CubeWikiEngine) Class.forName(props.getProperty(Environment.PROP_ENGINE)).newInstance();
			log.info("RenderEngine "+props.getProperty(Environment.PROP_ENGINE)+" initialized");
		}
		catch (final RuntimeException e) {
			log.error("Error:", e);
			throw e;
		}
		catch (final InstantiationException e) {
			log.error("Error:", e);
			throw new IllegalStateException(e);
		}
		catch (final IllegalAccessException e) {
			log.error("Error:", e);
			throw new IllegalStateException(e);
		}
		catch (final ClassNotFoundException e) {
			log.error("Error:", e);
			throw new IllegalStateException(e);
		}
		context.setAttribute(Environment.PROP_ENGINE, engine);
	}

	/**
	 * Load template engine.
	 * @param context The context
	 */
	private static void loadTemplate(ServletContext context) {
		template = new TemplateEngine(context);
		// velocity init parameters from the environment properties
		Environment conf = Environment.getInstance();
		String loader = conf.get(Environment.PROP_VELOCITY_LOADER);
		String loaderClass = conf.get(Environment.PROP_VELOCITY_CLASS);
		String loaderPath = conf.get(Environment.PROP_VELOCITY_PATH);
		template.addProperty("resource.loader", loader);
		// The Velocity keys are prefixed with the loader name, e.g.
		// "webapp.resource.loader.class", so the loader and its class and path settings must
		// agree.
		template.addProperty(loader + "." + "resource.loader.class", loaderClass);
		template.addProperty(loader + "." + "resource.loader.path", loaderPath);

	}

	/**
	 * Initialize ServerManager.
	 */
	private static void initServerManager() {
		serverManager = new ServerManager();
	}

	/**
	 * Initialize SessionManager.
	 */
	private static void initSessionManager() {
		sessionManager = new SessionManager();
	}

	/**
	 * Determine the base dir name for either absolute paths or context-relative
	 * paths to work with.
	 *
	 * @param context The servletContext of current servlet session.
	 * @return The baseDir
	 */
	private static String getBaseDir(ServletContext context) {
		return context.getRealPath("");
	}


	/**
	 * Checks whether the given string names the category namespace.
	 *
	 * @param typeName
	 * @return True if the name is a category namespace
	 */
	public static boolean isCategory(String typeName){
		// typeName must not be null. The name is upper-cased to match the map keys, which are
		// stored in upper case.
		return NS_CATEGORIES.containsKey(typeName.toUpperCase());
	}

	/**
	 * Checks whether the given string names the image namespace.
	 *
	 * @param typeName
	 * @return True if the name is an image namespace
	 */
	public static boolean isImage(String typeName){
		return NS_IMAGES.containsKey(typeName.toUpperCase());
	}

	/**
	 * Checks whether the given string names the DMS search.
	 *
	 * @param typeName
	 * @return True if the name is a DMS search keyword
	 */
	public static boolean isDMSSEARCH(String typeName){
		return DMSSEARCH.containsKey(typeName.toUpperCase());
	}

}
