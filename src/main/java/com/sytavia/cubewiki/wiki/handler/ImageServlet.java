/*
 * Shows the detail page for an image, or redirects when the requested topic is not just the file
 * name. handleRequest first compares the file name taken from the topic with the topic itself. On
 * a mismatch it sends the client to the "Image:" wiki link for that name and skips the lookup.
 * Otherwise it finds the image document by the docid parameter or by the name. A found document
 * fills the image template through buildImageContext. A missing one gets a not-found message with
 * an upload link from buildNotFoundContext. Both paths set the page title through addImageName.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiImage;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.util.HtmlUtil;
import com.sytavia.cubewiki.wiki.util.ImageUtil;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;
import com.sytavia.evITAWeb.util.DateTimeLocale;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageServlet extends CubeWikiServlet {

	public final static String TEMPLATE = "image.vm";

	/**
	 * this method renders the image page of the requested file, or redirects
	 * to the image link if the topic is not the plain file name
	 */
	@Override
	protected WikiModelView handleRequest(HttpServletRequest request,
			HttpServletResponse response, WikiModelView model,
			WikiPageInfo info) throws Exception {
		WebSession session = model.getWebSession();
		String name = ImageUtil.getFileNameFromUrl(info.getTopic());
		String docid = request.getParameter("docid");
		// The comparison ignores letter case, so a topic that differs from the extracted name only
		// in case is rendered directly instead of redirected.
		if (!name.equalsIgnoreCase(info.getTopic())) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("docid", docid);
			// The intab flag is carried into the redirect as "1" or "0", so the redirected page
			// keeps the tab mode of the original request.
			params.put("intab", (info.isInTab() ? "1" : "0"));
			String encodedname = EvitaWebHelper.encode(name);
			// The name is encoded before being joined to the "Image:" prefix, so characters in the
			// file name do not break the generated link.
			String redirect = ServletUtil.getWikiLink("Image:" + encodedname, params, session.getSubSessionName(), session.getContextPath(), model.getTabSession());
			model.setRedirect(redirect);
			return model;
		}
		// The lookup uses the document type "IMAGE" and the page's custom namespace. A null result
		// means neither the docid nor the name matched.
		IDocument document = DoxisUtilities.getDocumentFromIdOrSearchTerm(session, model.getTabSession(), docid, name, "IMAGE", info.getCustomNamespace());
		if (document != null) {
			buildImageContext(docid, name, model, session, document);
		} else {
			buildNotFoundContext(docid, name, model);
		}
		return model;
	}

	/**
	 * Building the VM properties for an image
	 */
	private void buildImageContext(String docid, String name, WikiModelView model, WebSession session, IDocument document) throws Exception {
		// The configured size must parse as an int, otherwise Integer.parseInt throws a
		// NumberFormatException and the page is not built.
		int imageSize = Integer.parseInt(Environment.get(Environment.PROP_IMAGE_SIZE));
		WikiImage image = Environment.getProvider().getImage(name, document, session);
		model.setVmContent(TEMPLATE);
		addImageName(name, model, session);
		String url = ImageUtil.getCachedUrl(name, imageSize, session);
		// A second cached URL is built with size 0 and published as imageCacheURL, next to the
		// scaled URL that uses the configured size.
		String fullSizeUrl = ImageUtil.getCachedUrl(name, 0, session);
		// The docid is appended only when the request carried one. The "docid" model value below
		// instead always comes from the found document, so it is set even when the lookup was by
		// name.
		if (docid != null) {
			url += "&docid=" + docid;
			fullSizeUrl += "&docid=" + docid;
		}
		model.addObject("docid", document.getDocumentID().getID());
		model.addObject("imageURL", url);
		model.addObject("imageCacheURL", fullSizeUrl);
		model.addObject("imageFileName", name);
		// Integer division turns bytes into whole kilobytes, e.g. 1536 bytes gives 1 and anything
		// under 1024 bytes gives 0.
		model.addObject("imageFileSize", image.getFileSize() / 1024L);
		model.addObject("imageMIMEType", image.getContentType());
		// Width and height are joined as text, e.g. 800 and 600 give "800 x 600".
		model.addObject("imageResolution", image.getWidth() + " x " + image.getHeight());
		// The class object itself is put into the model, not an instance.
		model.addObject("datetimelocale", DateTimeLocale.class);
		model.addObject("imageHistoryList", Environment.getProvider().getImageVersionHistory(name, session, document));
	}

	/**
	 * creating the VM properties used for an image not found event
	 */
	private void buildNotFoundContext(String docid, String name, WikiModelView model) throws Exception {
		WebSession session = model.getWebSession();
		addImageName(name, model, session);
		Map<String, String> params = new HashMap<String, String>();
		params.put("docid", docid);
		String encodedname = EvitaWebHelper.encode(name);
		// The upload link targets Special:Upload with the encoded name as topic, plus the original
		// docid as a parameter.
		String redirect = ServletUtil.getWikiLink("Special:Upload?topic=" + encodedname, params, session.getSubSessionName(), session.getContextPath(), model.getTabSession());
		String uploadLink = HtmlUtil.tagLink(redirect, new WikiMessage("file.notfound.link").getMessage(session), null);
		// The localized not-found text and the upload link are joined with a line break and used
		// as the whole page content.
		model.addObject("pageContent", new WikiMessage("file.notfound.upload").getMessage(session) + "<br>" + uploadLink);
	}

	/**
	 * Rendering the image names
	 */
	private void addImageName(String name, WikiModelView model, WebSession session) {
		String image = session.getLocalization().getLocaleString("wiki.image.image");
		// The title is the localized word for image, a colon, and the file name.
		model.addObject("pageTitle", image + ":" + name);
	}
}
