/*
 * Builds HTML fragments, either by appending opening tags, closing tags, attribute lists and
 * comments to a caller's StringBuffer, or by returning short tag strings. Element names, class
 * names, attribute values and content are all inserted verbatim, with no escaping.
 */
package com.sytavia.cubewiki.wiki.util;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HtmlUtil {
   public static final String H1 = "h1";
   public static final String H2 = "h2";
   public static final String H3 = "h3";
   public static final String UL = "ul";
   public static final String LI = "li";
   public static final String DIV = "div";
   public static final String TABLE = "table";
   public static final String TBODY = "tbody";
   public static final String TD = "td";
   public static final String TR = "tr";

   public HtmlUtil() {
   }

   public static void open(String elem, StringBuffer html) {
      html.append("<").append(elem).append(">");
   }

   public static void open(String elem, String _class, StringBuffer html) {
      html.append("<").append(elem);
      // A blank class leaves out the attribute; e.g. open("div", "", html) appends <div>.
      if (!StringUtils.isBlank(_class)) {
         html.append(" class=\"").append(_class).append("\"");
      }

      html.append(">");
   }

   public static void open(String elem, Map<String, String> attr, StringBuffer html) {
      html.append("<").append(elem);

      // Pairs with a blank key or value are skipped, and attributes appear in the map's iteration
      // order, which a LinkedHashMap keeps as insertion order.
      for (String key : attr.keySet()) {
         String value = attr.get(key);
         if (!StringUtils.isBlank(key) && !StringUtils.isBlank(value)) {
            html.append(" ").append(key).append("=\"").append(value).append("\"");
         }
      }

      html.append(">");
   }

   public static void close(String elem, StringBuffer html) {
      html.append("</").append(elem).append(">");
   }

   public static void comment(String comment, StringBuffer html) {
      html.append("<!-- ").append(comment).append(" -->\n");
   }

   public static String tag(String elem, String content) {
      return "<" + elem + ">" + content + "</" + elem + ">";
   }

   /**
    * Combines open and close around the content; e.g. tag("td", "x", "1", html) appends <td
    * class="x">1</td>.
    */
   public static void tag(String elem, String _class, String content, StringBuffer html) {
      open(elem, _class, html);
      html.append(content);
      close(elem, html);
   }

   public static String tagOption(String value, String name) {
      return tagOption(value, name, false);
   }

   public static String tagOption(String value, String name, boolean isSelected) {
      // isSelected adds a bare selected attribute with no value.
      return "<option value=\"" + value + "\"" + (isSelected ? " selected" : "") + ">" + name + "</option>";
   }

   public static String tagLink(String target, String name, String _class) {
      // Unlike open, only a null class leaves out the attribute; an empty string still writes
      // class="".
      return "<a href=\"" + target + "\"" + (_class != null ? " class=\"" + _class + "\"" : "") + ">" + name + "</a>";
   }
}
