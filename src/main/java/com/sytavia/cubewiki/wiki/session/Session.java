/*
 * Holds per-user wiki state tied to one WebSession: the wiki server, the document-server session,
 * a client profile, and small mutable settings such as the skin, a string map of shadows,
 * per-context tab flags and an embedded menu. The main constructor pulls the server and the
 * document-server session from the parent WebSession and builds the ClientProfile from it, so the
 * parent must already carry its wiki objects and DMS session. Query databases are fetched on first
 * request and then cached. User, login state and system name are read through to the server
 * session and client profile on each call.
 */
package com.sytavia.cubewiki.wiki.session;

import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IUser;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.model.Menu;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.server.ClientProfile;
import com.sytavia.cubewiki.wiki.server.Server;
import com.sytavia.evITAWeb.EvitaWebException;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Session {
   private Server server;
   private ClientProfile client;
   private ISession serverSession;
   /**
    * Null until the first getQueryDatabases call fills it, then cached for the life of this
    * object.
    */
   private String[] databases = null;
   private String skin = null;
   private WebSession parent;
   /**
    * setShadows installs the given map object itself, so later putToShadows and removeFromShadows
    * calls change that caller's map; a null map makes these accessors throw NullPointerException.
    */
   private Map<String, String> shadows = new HashMap<>();
   /**
    * Keys are context strings; a context with no entry counts as not in a tab.
    */
   private Map<String, Boolean> tabsessionInTab = new HashMap<>();
   private Menu embeddedMenu;

   public Session(WebSession parent) {
      this.parent = parent;
      this.server = this.parent.getWikiObjects().getWikiServer();
      this.serverSession = this.parent.getDMSSession().getSession();
      this.client = new ClientProfile(parent);
   }

   /**
    * Leaves parent null and ignores the bundle argument; skin, shadows and tab flags start at
    * their field defaults.
    */
   @Deprecated
   public Session(Server server, ClientProfile client, ISession serverSession, ResourceBundle bundle) {
      this.server = server;
      this.client = client;
      this.serverSession = serverSession;
   }

   public Server getServer() {
      return this.server;
   }

   public ISession getServerSession() {
      return this.serverSession;
   }

   public String getSystemName() {
      return this.client.getName();
   }

   public IUser getUser() {
      return this.serverSession.getUser();
   }

   public boolean isConnected() {
      return this.serverSession.isValid();
   }

   public ClientProfile getClient() {
      return this.client;
   }

   public String[] getQueryDatabases() throws EvitaWebException {
      // If the lookup throws, the field is never assigned and stays null, so the next call tries
      // the lookup again.
      if (this.databases == null) {
         this.databases = DoxisUtilities.getQueryDatabases(this.parent);
      }

      return this.databases;
   }

   public String getSkin() {
      return this.skin;
   }

   public void setSkin(String skin) {
      this.skin = skin;
   }

   public Map<String, String> getShadows() {
      return this.shadows;
   }

   public void setShadows(Map<String, String> shadows) {
      this.shadows = shadows;
   }

   public void putToShadows(String key, String val) {
      this.shadows.put(key, val);
   }

   public String getFromShadows(String key) {
      return this.shadows.get(key);
   }

   public void removeFromShadows(String key) {
      this.shadows.remove(key);
   }

   public void setInTab(String context, boolean inTab) {
      this.tabsessionInTab.put(context, inTab);
   }

   public boolean isInTab(String context) {
      // Checks for a null context and a missing key before unboxing, because unboxing the null
      // from a missing entry would throw; e.g. isInTab("x") is false until setInTab("x", true).
      return context != null && this.tabsessionInTab.containsKey(context) && this.tabsessionInTab.get(context);
   }

   public void setEmbeddedMenu(Menu embeddedMenu) {
      this.embeddedMenu = embeddedMenu;
   }

   public Menu getEmbeddedMenu() {
      return this.embeddedMenu;
   }
}
