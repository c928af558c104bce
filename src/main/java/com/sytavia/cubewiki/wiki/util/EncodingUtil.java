/*
 * Shields HTML tags from text processing by replacing each matched tag with a one-character
 * placeholder and later putting the tags back. The tag-to-placeholder map and the next code point
 * are static and shared by all callers, so html2plain and plain2html must run against the same
 * map, and clearHash resets both.
 */
package com.sytavia.cubewiki.wiki.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncodingUtil {
   private static Map<String, String> htmlHash = new HashMap<String, String>();
   /**
    * Start of the Private Use Area, so each placeholder is one BMP character that is unlikely to
    * appear in wiki text.
    */
   private static int currentHash = 57344;

   public EncodingUtil() {
   }

   public static String escapeHtmlFull(String _text) {
      // Only angle brackets are replaced; ampersands and quotes pass through unchanged.
      return _text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
   }

   public static Map<String, String> getHtmlHash() {
      return htmlHash;
   }

   private static String pushHash(String _html) {
      // A tag seen before gets its existing placeholder, so all repeats of one tag share one
      // character.
      if (!htmlHash.containsKey(_html)) {
         htmlHash.put(_html, new String(Character.toChars(currentHash)));
         ++currentHash;
      }

      return htmlHash.get(_html);
   }

   public static void clearHash() {
      htmlHash.clear();
      currentHash = 57344;
   }

   public static String html2plain(String html) {
      Pattern pattern = Pattern.compile("<(?!(img|a|/a))(S*?)[^>]*>.*?|<?!img.*?\\/>");
      Matcher matcher = pattern.matcher(html);
      int index = 0;

      while(matcher.find(index)) {
         // String.replace swaps every occurrence of the tag text, not only the current match.
         html = html.replace(matcher.group(), pushHash(matcher.group()));
         index = matcher.end();
      }

      return html;
   }

   public static String plain2html(String content) {
      for (Map.Entry<String, String> entry : htmlHash.entrySet()) {
         content = content.replace(entry.getValue(), entry.getKey());
      }

      return content;
   }
}
