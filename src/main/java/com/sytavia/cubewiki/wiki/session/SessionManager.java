/*
 * Ends a wiki session by logging its server session out of the document server; a failed logout is
 * logged, and the logout line is still written.
 */
package com.sytavia.cubewiki.wiki.session;

import org.apache.log4j.Logger;

public class SessionManager {
   private static final Logger LOG = Logger.getLogger(SessionManager.class.getName());

   public SessionManager() {
   }

   public void destroySession(Session session) {
      try {
         session.getServer().getDocumentServer().logout(session.getServerSession());
      } catch (Exception ex) {
         LOG.error("", ex);
      }

      LOG.info("Logout: " + session.getUser().getLogin());
   }
}
