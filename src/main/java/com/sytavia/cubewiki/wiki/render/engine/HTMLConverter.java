/*
 * Converts Bliki's parsed node tree into HTML, adding custom rendering for images and for
 * `[iecm:...]` and `[file:...]` links. `nodesToText` walks the nodes, sending link-like content
 * tokens to inline anchor building and image tag nodes to `imageNodeToText`. `imageNodeToText`
 * builds the `<img>` markup, checks the image cache or DMS for existence, and wraps the result in
 * float, thumb and caption divs. The shared `webSession` is used for image lookup and for the
 * `subsession` parameter, so it should be set before rendering images.
 */
package com.sytavia.cubewiki.wiki.render.engine;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.util.ImageUtil;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;

import info.bliki.htmlcleaner.ContentToken;
import info.bliki.htmlcleaner.EndTagToken;
import info.bliki.htmlcleaner.TagNode;
import info.bliki.htmlcleaner.Utils;
import info.bliki.wiki.model.Configuration;
import info.bliki.wiki.model.IWikiModel;
import info.bliki.wiki.model.ImageFormat;
import info.bliki.wiki.tags.HTMLTag;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class HTMLConverter extends info.bliki.wiki.filter.HTMLConverter {

	/**
	 * CSS class given to the `<img>` when the image type is "border".
	 */
	private final String IMG_CLASS_BORDER = "thumbborder";
	/**
	 * CSS class given to the `<img>` for the "frame", "thumb" and "thumbnail" types.
	 */
	private final String IMG_CLASS_THUMB = "thumbimage";
	/**
	 * Supplies the sub-session name for image URLs and lookups; `imageNodeToText` reads it
	 * directly, while `buildImageTag` tolerates null.
	 */
	private WebSession webSession = null;

	public WebSession getWebSession() {
		return webSession;
	}

	public void setWebSession(WebSession webSession) {
		this.webSession = webSession;
	}

	/**
	 * Build the html for an image element
	 * 
	 * @param node an image token containing the full html for the image element
	 * @param format parameters used to format the image
	 */
	public void imageNodeToText(TagNode node, ImageFormat format, Appendable append, IWikiModel model) throws IOException {
		Map<String, String> attr = node.getAttributes();
		String caption = format.getCaption();
		String alt = null;
		// Alt text is only taken from the format when a caption exists; otherwise alt stays blank.
		if ((caption != null) && caption.length() > 0) {
			alt = format.getAlt();
			caption = Utils.escapeXml(caption, true, false, true);
		} else {
			// caption needs to be non-null; blank is ok
			caption = "";
		}
		if (alt == null) {
			alt = "";
		}

		// Get image display settings
		String location = format.getLocation();
		String type = format.getType();

		// Decoded so the "px-" size prefix and the "image=" parameter are matched on plain text.
		String src = URLDecoder.decode(attr.get("src"), "UTF-8");
		int width = -1;
		int height = -1;	
		// Width and height are only used when the source carries a size prefix such as "200px-";
		// otherwise they stay -1, so no size attributes or thumbinner width are written.
		if (src.contains("px-")) {
			width = format.getWidth();
			height = format.getHeight();
		}
		
		// strip the size prefix from the image name
		src = src.replaceAll("[0-9 ]*px-", "");

		// [[Image:Imager.png|right|frame|The rain man]]
		StringBuffer buffer = new StringBuffer();
		// The image tag is built into a separate buffer because it may be wrapped in an anchor
		// later.
		buildImageTag(alt, src, getImageClass(type), width, height, buffer);
	
		// check existence of image 
		String title = src.substring(src.indexOf("image=") + 6);
		// A cache hit skips the DMS search entirely.
		if (ImageUtil.retrieveFromCache(title, 0, webSession.getSubSessionName()) == null) {
			try {
				IDocument doc = DoxisUtilities.searchDocument(title, "IMAGE", "", webSession);
				// A missing image is drawn as a red "missing" link, and the method returns before
				// any wrapper div is opened.
				if (doc == null) { // error: does not exist, draw red text only
					append.append("<div><a href=\"" + Utils.escapeXml(attr.get("href"), true, false, true) + "\""
							+ " class=\"missing\"" + ">" + Utils.escapeXml(title, true, false, true) + "</a></div>");
					return;
				}
			} catch (Exception e) {
				// Any lookup failure is surfaced as the IOException the method declares.
				throw new IOException("Error making image link");
			}
		}
				
		// Every div opened here and below is closed in reverse order at the end of the method.
		if (location.equals("center")) {
			append.append("<div class=\"center\">");
		}

		// Plain and border images get a float div named after the location, e.g. "floatright".
		if ((type == null) || type.equals("border")) {
			append.append("<div class=\"float" + location + "\">");
		}

		if ((type != null) && !type.equals("border")) {
			String loc = location;
			// Frame and thumb images only accept left, right or center; e.g. "none" becomes "thumb
			// tright".
			if (!loc.matches("left|right|center")) {
				loc = "right";
			}
			append.append("<div class=\"thumb t").append(loc).append("\">");
			append.append("<div class=\"thumbinner\"");
			if (width != -1) {
				append.append(" style=\"width: ").append(Integer.toString(width)).append("px;\"");
			}
			append.append(">");
		}

		String href = attr.get("href");
		// With an href, the image markup is wrapped in an anchor of class "image", with the
		// caption as its title.
		if (href != null) {
			buildImageLink(href, null, caption, buffer.toString(), append);
		} else {
			append.append(buffer);
		}

		if ((type != null) && !type.equals("border")) { // Captions will either have div class="thumbcaption" or dev class="magnify" 
			append.append("<div class=\"thumbcaption\">");
			// Only the "thumb" type gets the magnify icon, which links to the same href with class
			// "internal".
			if (type.equals("thumb")) {
				append.append("<div class=\"magnify\">");
				String css = "internal";
				String content = "<img src=\"" + EvitaWebHelper.getEvitaWebContext() + "/cubewiki/resources/img/common/magnify-clip.png\" "
                                                                                                        +"alt=\"\" width=\"15\" height=\"11\">";
                                String span = "Enlarge";
                                if (href != null) {
                                        buildImageLink(href, css, span, content, append);
                                }
				append.append("</div>");
			}
			
			// Closes thumbcaption, then the thumbinner and thumb divs.
			append.append(caption).append("</div>");
			append.append("</div></div>");
		}
				
		if ((type == null) || type.equals("border"))
			append.append("</div>");		
		
		if (location.equals("center"))
			append.append("</div>");		
	}


	/**
	 * Maps the image type to a CSS class; unknown or null types give no class attribute.
	 */
	private String getImageClass(String type) {
		if (type == null) {
			return null;
		}

		if (type.equals("border")) {
			return IMG_CLASS_BORDER;
		}

		if (type.equals("frame") || type.equals("thumb") || type.equals("thumbnail")) {
			return IMG_CLASS_THUMB;
		} 
		
		return null;
	}

	/**
	 * Build an html image tag
	 */
	private void buildImageTag(String alt, String src, String imgClass, int width, int height, Appendable append) throws IOException {
		append.append("<img");
		if (alt != null) {
			append.append(" alt=\"").append(Utils.escapeXml(alt, true, false, true)).append("\"");
		}
		if (src != null) {
			append.append(" src=\"").append(Utils.escapeXml(src, true, false, true));
			// The subsession parameter is appended inside the src quotes, after the escaped URL.
			if (webSession != null) {
				String subSession = webSession.getSubSessionName();
				append.append("&subsession=").append(subSession).append("\"");
			} else {
				append.append("\"");
			}
		}
		if (imgClass != null) {
			append.append(" class=\"").append(imgClass).append("\"");
		}
		// Non-positive sizes, including the -1 default, produce no attribute.
		if (width > 0) {
			append.append(" width=\"").append(Integer.toString(width)).append("px\"");
		}
		if (height > 0) {
			append.append(" height=\"").append(Integer.toString(height)).append("px\"");
		}
		append.append(">");
	}

	/**
	 * Build an html link to an image
	 */
	private void buildImageLink(String href, String imgClass, String title, String content, Appendable append) throws IOException {
		append.append("<a href=\"").append(href).append("\" class=\"");
		append.append(imgClass == null ? "image" : imgClass);
		append.append("\"");
		// Callers pass the caption already escaped by `imageNodeToText`.
		if (title != null) {
			append.append(" title=\"").append(title).append("\"");
		}
		append.append(">").append(content).append("</a>");
	}

	/**
	 * Extending {@link info.bliki.wiki.filter.HTMLConverter#nodesToText(List, Appendable, IWikiModel)}
	 * to handle the [iecm:// file:// ...] links not recognized by Bliki
	 * 
	 */
	@SuppressWarnings("unchecked")
	public void nodesToText(List<? extends Object> nodes, Appendable resultBuffer, IWikiModel model) throws IOException {
		if ((nodes == null) || nodes.isEmpty()) {
			return;
		}
		try {
			// The level is raised before any output, and the finally block lowers it even on the
			// early return.
			if (model.incrementRecursionLevel() > Configuration.RENDERER_RECURSION_LIMIT) {
				// recursion limit exceeded
				resultBuffer.append("<span class=\"error\">Error - recursion" + " limit exceeded rendering tags in HTMLConverter#nodesToText().</span>");
				return;
			}
			for (Object item : nodes) {
				if (item != null) {
					if (item instanceof List) {
						this.nodesToText((List<? extends Object>) item, resultBuffer, model);
					} else if (item instanceof ContentToken) {
						String content = ((ContentToken) item).getContent();
						// A token only counts as a link when its trimmed text starts with "[iecm:"
						// or "[file:" and ends with "]".
						if ((content.trim().startsWith("[iecm:") || content.trim().startsWith("[file:")) && content.trim().endsWith("]")) {
							content = content.trim();
							// The last space splits the href from the title: "[file:a.pdf My
							// Report]" gives href "file:a.pdf My" and title "Report".
							int startidx = content.lastIndexOf(" "); // search for file:xyz.pdf Sometitle
							if (startidx != -1) { // link with a title
								String href = Utils.escapeXml(content.substring(1, startidx), true, false, true);
								String title = Utils.escapeXml(content.substring(startidx + 1, content.length() - 1), true, false, true);
								content = "<a class=\"noPleaseWait external\" rel=\"nofollow\" title=\""+ title + "\" "
										+"href=\"" + href + "\">" + title + "</a>";
							} else {
								// With no space, the inner text serves as href, title and link
								// text.
								String href = Utils.escapeXml(content.substring( 1, content.length() - 1), true, false, true); // search for file:xyz.pdf
								content = "<a class=\"noPleaseWait external\" rel=\"nofollow\" title=\""+ href + "\" "
										+"href=\"" + href + "\">" + href + "</a>";
							}
							resultBuffer.append(content);
						} else {
							// All other text is XML-escaped.
							Utils.escapeXmlToBuffer(content, resultBuffer, true, true, true);
						}
					} else if (item instanceof HTMLTag) {
						((HTMLTag) item).renderHTML(this, resultBuffer, model);
					} else if (item instanceof TagNode) {
						TagNode tagNode = (TagNode) item;
						Map<String, Object> map = tagNode.getObjectAttributes();
						// Tag nodes carrying object attributes are checked for an image format.
						if ((map != null) && map.size() > 0) {
							Object format = map.get("wikiobject");
							if (format instanceof ImageFormat) {
								imageNodeToText(tagNode, (ImageFormat) format, resultBuffer, model);
							}
						} else {
							// Ordinary tags are rendered by the base converter.
							nodeToHTML(tagNode, resultBuffer, model);
						}
					} else if (item instanceof EndTagToken) {
						EndTagToken endTagToken = (EndTagToken) item;
						// End tokens are written in self-closing form, e.g. "<br/>".
						resultBuffer.append('<');
						resultBuffer.append(endTagToken.getName());
						resultBuffer.append("/>");
					}
				}
			}
		} finally {
			model.decrementRecursionLevel();
		}
	}
}
