/*
 * Wraps one Velocity engine, obtained from a shared helper for the servlet context with a fixed
 * template path, and caches parsed templates by name in insertion order. loadTemplate preloads a
 * template and logs any load error. isTemplate answers from the cache or by trying a load.
 * mergeContext renders a context through the cached template, loading and caching it on first use.
 */
package com.sytavia.cubewiki.wiki.template;

import com.sytavia.cube.server.VelocityHelper;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class TemplateEngine {
   public static final String RESOURCE_LOADER = "resource.loader";
   public static final String RESOURCE_LOADER_CLASS = "resource.loader.class";
   public static final String RESOURCE_LOADER_PATH = "resource.loader.path";
   private Logger log = Logger.getLogger(this.getClass());
   private VelocityEngine velocityEngine = null;
   private Map<String, org.apache.velocity.Template> velocityTemplate = new LinkedHashMap<String, org.apache.velocity.Template>();

   public TemplateEngine(ServletContext servletContext) {
      this.velocityEngine = VelocityHelper.getEngine(servletContext, "cubewiki/resources/vm");
   }

   public void loadTemplate(String templateName) {
      if (!this.velocityTemplate.containsKey(templateName)) {
         try {
            this.velocityTemplate.put(templateName, this.velocityEngine.getTemplate(templateName));
         } catch (RuntimeException e) {
            this.log.error("Error:", e);
         }

      }
   }

   public boolean isTemplate(String templateName) {
      if (this.velocityTemplate.containsKey(templateName)) {
         return true;
      } else {
         try {
            // A successful check parses the template but does not store it, so a later merge or
            // load parses it again.
            return this.velocityEngine.getTemplate(templateName) != null;
         } catch (RuntimeException e) {
            return false;
         }
      }
   }

   public void addProperty(String key, String value) {
      this.velocityEngine.addProperty(key, value);
   }

   /**
    * A template not cached yet is loaded here without the catch of loadTemplate, so a missing or
    * faulty template fails with its Velocity error.
    */
   public String mergeContext(VelocityContext _context, String filename) throws Exception {
      StringWriter writer = new StringWriter();
      if (!this.velocityTemplate.containsKey(filename)) {
         // On a load failure nothing is put in the map, so the cache never holds a null entry for
         // a missing template.
         this.velocityTemplate.put(filename, this.velocityEngine.getTemplate(filename));
      }

      this.velocityTemplate.get(filename).merge(_context, writer);
      return writer.toString();
   }
}
