/*
 * Answers a wiki request with an XML description of the current user's view instead of a rendered
 * page. createXMLDocument builds a DOM tree under a "cubewiki" root: the menu from the web session
 * and tab session always, the session details only when the request carries a "session" parameter,
 * and the environment properties only when it carries an "environment" parameter. printXMLDocument
 * then serializes that tree as UTF-8 straight into the response output stream and closes it. No
 * Velocity model view is returned.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.Menu;
import com.sytavia.cubewiki.wiki.model.MenuGroup;
import com.sytavia.cubewiki.wiki.model.MenuItem;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.server.Server;
import com.sytavia.cubewiki.wiki.session.Session;
import com.sytavia.toolkit.xml.XMLReader;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates XML Document from supplied Webpage
 */
public class XMLServlet extends CubeWikiServlet
{
  private static final String NODE_ROOT = "cubewiki";
  private static final String NODE_MENU = "menu";
  private static final String NODE_GROUP = "group";
  private static final String NODE_ITEM = "item";
  private static final String NODE_ENV = "environment";
  private static final String NODE_PROP = "property";
  private static final String NODE_SESSION = "session";
  private static final String NODE_USER = "user";
  private static final String NODE_SKIN = "skin";
  private static final String NODE_PROFILE = "profile";
  private static final String NODE_BLUELINE = "blueline";

  private static final String ATTR_NAME = "name";
  private static final String ATTR_URL = "url";
  private static final String ATTR_CAPTION = "caption";
  private static final String ATTR_ICON = "icon";
  private static final String ATTR_POSITION = "position";
  private static final String ATTR_KEY = "key";
  private static final String ATTR_VALUE = "value";
  private static final String ATTR_ID = "id";
  private static final String ATTR_SERVER = "server";
  private static final String ATTR_PORT = "port";
  private static final String ATTR_SYSTEM = "system";

  private static final String PARAM_SESSION = "session";
  private static final String PARAM_ENV = "environment";


  /**
   * The response is fully written by printXMLDocument, so null is returned rather than a model
   * view to render.
   */
  @Override
  protected WikiModelView handleRequest(HttpServletRequest request,
      HttpServletResponse response, WikiModelView modelView, WikiPageInfo info) throws Exception
  {
    Document xmlDoc = createXMLDocument(request, info, modelView);
    printXMLDocument(xmlDoc, response);

    return null;
  }

  private Document createXMLDocument(HttpServletRequest request,
      WikiPageInfo info, WikiModelView modelview) throws Exception
  {
    final WebSession session = modelview.getWebSession();
    // The root is appended before any section is built, so menu, session and environment elements
    // all end up as its children, in that order.
    final Document xmlDoc =
        XMLReader.createSecureDocumentBuilderFactory().newDocumentBuilder().newDocument();
    final Element cubewiki = xmlDoc.createElement(NODE_ROOT);

    xmlDoc.appendChild(cubewiki);

    Menu menu = buildUserMenu(modelview.getWebSession(), modelview.getTabSession());
    menu2XML(menu, cubewiki, xmlDoc);

    // Only the parameter's presence counts: "?session=" with an empty value still enables the
    // section, because getParameter returns "" rather than null. The null check on the session is
    // needed because session2XML dereferences it right away.
    if (request.getParameter(PARAM_SESSION) != null && session != null)
    {
      session2XML(session, cubewiki, xmlDoc);
    }

    // As with the session parameter, any value including an empty one enables the environment
    // section.
    if (request.getParameter(PARAM_ENV) != null)
    {
      environment2XML(cubewiki, xmlDoc);
    }

    return xmlDoc;
  }

  private void printXMLDocument(Document xmlDoc, HttpServletResponse response)
      throws Exception
  {
    // A transformer created without a stylesheet copies the DOM unchanged, so the output mirrors
    // the tree built above, with only the encoding set explicitly.
    Transformer transf = TransformerFactory.newInstance().newTransformer();

    DOMSource source = new DOMSource(xmlDoc);
    StreamResult rst = new StreamResult(response.getOutputStream());
    transf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

    transf.transform(source, rst);

    // Closing the stream finishes the response, so nothing can be appended to it after this call.
    response.getOutputStream().close();
  }

  /**
   * With a null menu no menu element is written at all. Positions are zero-based counters, and the
   * item counter restarts for each group. For example, groups A with two items and B with one give
   * A position 0 with items 0 and 1, then B position 1 with item 0. A group without items still
   * appears, as an empty group element.
   */
  private void menu2XML(Menu usrMenu, Element cubewiki, Document xmlDoc) throws Exception
  {
    if (usrMenu == null)
      return;

    final Element menu = xmlDoc.createElement(NODE_MENU);
    int groupCount = 0;

    for (MenuGroup group : usrMenu.getGroups())
    {
      final Element nodeGroup = xmlDoc.createElement(NODE_GROUP);
      int itemCount = 0;

      nodeGroup.setAttribute(ATTR_NAME, group.getName());
      nodeGroup.setAttribute(ATTR_POSITION, Integer.toString(groupCount++));

      for (MenuItem item : group.getItems())
      {
        final Element nodeItem = xmlDoc.createElement(NODE_ITEM);

        nodeItem.setAttribute(ATTR_NAME, item.getLabel());
        nodeItem.setAttribute(ATTR_CAPTION, item.getCaption());
        nodeItem.setAttribute(ATTR_POSITION, Integer.toString(itemCount++));
        nodeItem.setAttribute(ATTR_URL, item.getUrl());
        nodeItem.setAttribute(ATTR_ICON, item.getIcon());

        nodeGroup.appendChild(nodeItem);
      }

      menu.appendChild(nodeGroup);
    }

    cubewiki.appendChild(menu);
  }

  private void environment2XML(Element cubewiki, Document xmlDoc)
  {
    final Element env = xmlDoc.createElement(NODE_ENV);
    String key;

    // Each key from Environment.getKeys() becomes one property element holding the key and its
    // current value. If there are no keys, an empty environment element is still appended.
    for (Enumeration keys = Environment.getKeys(); keys.hasMoreElements();)
    {
      final Element prop = xmlDoc.createElement(NODE_PROP);

      // The raw Enumeration is cast per element, so a key that is not a String would throw
      // ClassCastException here.
      key = (String) keys.nextElement();

      prop.setAttribute(ATTR_KEY, key);
      prop.setAttribute(ATTR_VALUE, Environment.get(key));

      env.appendChild(prop);
    }

    cubewiki.appendChild(env);
  }

  /**
   * Writes four children in a fixed order: user, profile, blueline and skin. All of them are read
   * from the wiki server and wiki session held by the web session's wiki objects.
   */
  private void session2XML(WebSession webSession, Element cubewiki, Document xmlDoc)
      throws Exception
  {
    final Element session = xmlDoc.createElement(NODE_SESSION);
    final Server server = webSession.getWikiObjects().getWikiServer();
    final Session evitaWikiSession = webSession.getWikiObjects().getWikiSession();

    // user
    final Element user = xmlDoc.createElement(NODE_USER);

    user.setAttribute(ATTR_ID, evitaWikiSession.getUser().getId());
    user.setAttribute(ATTR_NAME, evitaWikiSession.getUser().getLogin());

    session.appendChild(user);

    // profile
    final Element profile = xmlDoc.createElement(NODE_PROFILE);

    profile.setAttribute(ATTR_NAME, server.getProfileName());
    profile.setAttribute(ATTR_SERVER, server.getServerName());
    profile.setAttribute(ATTR_PORT, server.getServerPort());
    profile.setAttribute(ATTR_SYSTEM, evitaWikiSession.getSystemName());

    session.appendChild(profile);

    // blueline session
    final Element blueline = xmlDoc.createElement(NODE_BLUELINE);

    blueline.setAttribute(ATTR_ID, evitaWikiSession.getServerSession().getId());

    session.appendChild(blueline);

    // skin
    final Element skin = xmlDoc.createElement(NODE_SKIN);

    skin.setAttribute(ATTR_NAME, evitaWikiSession.getSkin());

    session.appendChild(skin);

    cubewiki.appendChild(session);
  }
}
