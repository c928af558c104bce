package com.sytavia.cubewiki.wiki.model;

import com.sytavia.blueline.IUser;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.client.objects.RPCException;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.render.CubeHtmlGenerator;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

/**
 * Struktur mit den allen notwendigen Informationen zum Erzeugen einer View der
 * jeweiligen Seite
 */
public class WikiModelView
{
  // Page templates
  private String vmTemplate;
  private String vmPageTemplate;

  // Content of the WikiPage
  private String vmContent;

  // global menu - logo
  private Menu usrMenu = null;

  // quick navigation - tabs
  private WikiLink[] tabMenu = null;
  private LinkedHashMap<String, Object> objects = new LinkedHashMap<String, Object>();
  private WikiMessage pageTitle = null;

  private WebSession webSession;
  private String tabSession = "";
  private boolean redirect = false;
  private String redirectTo = null;

  /**
   * Konstruktor
   * 
   * @param templatefolder
   *          Unterordner unter templates aus dem das Template geladen werden
   *          soll
   * @param pagecontent
   *          Seite, welche angezeigt werden soll
   * @param template
   *          Template Datei welche genutzt werden soll
   * @param request
   *          Der aktuelle Request
   * @throws RPCException 
   */
  public WikiModelView(
      String templatefolder, 
      final String pagecontent,
      final String template, 
      final HttpServletRequest request) throws RPCException
  {
    // An empty subsession is replaced by the current time in milliseconds, giving this request its
    // own subsession key.
    String subsession = EvitaWebHelper.getValueWithoutNull(request.getParameter( "subsession" ));
    WebSession session;
    if("".equals(subsession))
      subsession = String.valueOf(System.currentTimeMillis());
    session = WebSession.getWebSession(request, subsession);
    WebSession.isWebSessionInValid(session, false);

    // Construction stops with a localized RPCException when the wiki is not enabled for this
    // session.
    if(!session.isWikiEnabled())
      throw new RPCException(session.getLocalization().getLocaleString("WIKI_NOT_CONFIGURATED"));
    
    setWebSession( session );
    
    // A missing tabsession parameter stores null here, replacing the field's "" default.
    setTabSession( request.getParameter( "tabsession" ) );

    setRedirect(ServletUtil.getRedirectFromRequest(request));

    // a globally configured template folder overrides the given one
    String globalTemplateFolder = session.getEvitaWebSession().getGlobalProperties().getGlobalProperty("wiki.template");
    // A non-empty global "wiki.template" property wins over the templatefolder argument.
    if (globalTemplateFolder != null && !"".equals(globalTemplateFolder))
      templatefolder = globalTemplateFolder;
    
    // Example: folder "custom" and template "page" give "custom/page.vm".
    this.setVmTemplate(templatefolder + "/" + template + ".vm");
    this.setVmContent(pagecontent);
  }
  
  /**
   * Baut einen Velocitycontext mit den notwendigen Parametern auf.
   * 
   * @param session
   * @param cubeuser
   * @return Velocitycontext der an Velocity zum bauen des ergebnis Strings
   *         übergeben wird
   */
  public VelocityContext buildContext(final WebSession session, final IUser cubeuser)
  {

    // The fixed keys are put after the added objects. So an object added as "webSession",
    // "tabMenu", "usrMenu", "htmlGen" or "parseContentFile" is overwritten, and one added as
    // "user" is overwritten only when cubeuser is non-null. The pageTitle field is not put into
    // the context; only an object added under the key "pageTitle" is.
    VelocityContext ctx = buildObjectContext(this.objects, session);
    ctx.put("webSession", session);
    ctx.put("tabMenu", this.tabMenu);
    ctx.put("usrMenu", this.usrMenu);
    ctx.put("htmlGen", new CubeHtmlGenerator());
    ctx.put("parseContentFile", this.vmContent );
    if (cubeuser != null)
      ctx.put("user", cubeuser);
    return ctx;
  }
  
  /**
   * WikiMessage values are resolved to text for the given session. Any other value under
   * "pageTitle" is cast to String and HTML-escaped, so a non-String value there throws
   * ClassCastException. All other values go in unchanged.
   */
  private VelocityContext buildObjectContext(LinkedHashMap<String, Object> objects, WebSession session)
  {
    VelocityContext ctx = new VelocityContext();
    Set<String> objectKeySet = objects.keySet();
    Iterator<String> objectKeysIterator = objectKeySet.iterator();
    while(objectKeysIterator.hasNext())
    {
      String key = objectKeysIterator.next();
      if(objects.get(key) instanceof WikiMessage)
      {
        WikiMessage message = (WikiMessage) objects.get(key);
        ctx.put(key, message.getMessage(session));
      }
      else if(key.equals("pageTitle"))
        ctx.put(key, OWASPHelper.escapeHtml((String) objects.get(key)));
      else
        ctx.put(key, objects.get(key));
    }
    return ctx;
  }

  /**
   * Liefert die aktuelle Seite zurück
   * 
   * @return darzustellende Seite
   */
  public String getVmContent()
  {
    return vmContent;
  }

  /**
   * Speichert die darzustellende Seite
   * 
   * @param vmContent
   */
  public void setVmContent(String vmContent)
  {
    this.vmContent = vmContent;
  }

  /**
   * Setzt das Template welches gefüllt werden soll.
   * @param vmTemplate Template welches zu füllen ist
   */
  public void setVmTemplate(String vmTemplate)
  {
    this.vmTemplate = vmTemplate;
  }

  public String getVmTemplate()
  {
    return this.vmTemplate;
  }
  
  public void setUsrMenu(Menu menu)
  {
    this.usrMenu = menu;
  }
  
  public void setTabMenu( WikiLink[] tabs )
  {
    this.tabMenu = tabs;
  }
  
  public WikiLink[] getTabMenu()
  {
    return this.tabMenu;
  }
  
  public void addObject(String name, Object obj)
  {
    this.objects.put(name, obj);
  }
  
  public Object getObject( String name )
  {
    // Also returns null for a name stored with a null value.
    return this.objects.containsKey( name ) ? this.objects.get( name ) : null;
  }
  
  public WikiMessage getPageTitle()
  {
    return this.pageTitle;
  }
  
  public void setPageTitle( WikiMessage pageTitle )
  {
    this.pageTitle = pageTitle;
  }
  
  
  /**
   * Kommt an, wenn der Webbrowser auf eine andere Seite umgeleitet werden 
   * soll nach dieser Verarbeitung
   * @return true, wenn der Browser umgeleitet werden soll, false ansonsten
   */
  public boolean isRedirect()
  {
    return redirect;
  }
  
  /**
   * URL, auf die geleitet werden soll
   * @return URL, auf die geleitet werden soll
   */
  public String getRedirectURL()
  {
    return redirectTo;
  }

  /**
   * Setzt, dass ein Redirect erfolgen soll auf die angegebene Url verweist
   * @param url Ziel-URL; null, leer oder "no" bedeutet keinen Redirect
   */
  public void setRedirect(String url)
  {
    // Null, empty or "no" leaves the flag unchanged, but the URL is stored in every case, so
    // getRedirectURL can return "no" while isRedirect is false. Once the flag is true, this method
    // never resets it.
    if(url == null || "".equals(url) || "no".equals(url))
    	;
    else
    	redirect = true;
    redirectTo = url;
  }

  /** @param session valid webSession including evitaWebSession and wikiObjects */
  public void setWebSession(WebSession session)
  {
    this.webSession = session;
  }

  /** @return valid webSession including evitaWebSession and wikiObjects */
  public WebSession getWebSession()
  {
    return this.webSession;
  }

  public String getTabSession()
  {
    return this.tabSession;
  }

  public void setTabSession(String tabSession)
  {
    this.tabSession = tabSession;
  }

  /** @return map of all objects saved to put in velocity context */
  public LinkedHashMap<String, Object> getObjects()
  {
    // Returns the live map, so entries added through it reach the next buildContext call.
    return this.objects;
  }

  /** @return page template - e.g. view/pagePreview.vm */
  public String getVmPageTemplate()
  {
    return this.vmPageTemplate;
  }

  /** @param vmPageTemplate page template - e.g. view/pagePreview.vm */
  public void setVmPageTemplate(String vmPageTemplate)
  {
    this.vmPageTemplate = vmPageTemplate;
  }
}
