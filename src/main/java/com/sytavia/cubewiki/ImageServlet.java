/*
 * Serves a stored image document as image data over HTTP GET. doGet checks the web session for the
 * requested subsession, derives a file name and a maximum dimension from the image parameter,
 * looks up the matching IMAGE document by docid or file name, and asks the wiki provider for a
 * WikiImage. responseImage then encodes that image straight into the response stream. Exceptions
 * are logged and passed to WikiServlet.handleExceptionFromServlet with "../" as the return URL.
 */
package com.sytavia.cubewiki;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiImage;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.util.ImageUtil;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Die Klasse Servlet-Version extended die Standard-HttpServlet-Klasse von Java
 * und ermöglicht es Objekte von Doxis-Typ IMAGE per diesem Servlet anzuzeigen
 */
public class ImageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(ImageServlet.class);

	private static final String PARAM_IMAGE = "image";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String subSession = EvitaWebHelper.getValueWithoutNull(request.getParameter("subsession"));
		// A missing or empty subsession parameter is replaced by the current time in milliseconds,
		// so the session checks below never get an empty subsession name.
		if ("".equals(subSession)) {
			subSession = String.valueOf(System.currentTimeMillis());
		}

		try {

			// An invalid session ends the request with 403 and no body, without going through the
			// exception handler.
			if (WebSession.isWebSessionInValid(request, subSession, false)) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			String imageParam = request.getParameter(PARAM_IMAGE);

			if (!StringUtils.isBlank(imageParam)) {

				String fileName = ImageUtil.getFileNameFromUrl(imageParam);

				int maxDimension = ImageUtil.getMaxDimensionFromUrl(imageParam);

				WebSession ws = WebSession.getWebSession(request, subSession);

				// look up the document by the docid parameter or the file name
				IDocument doc = DoxisUtilities.getDocumentFromIdOrSearchTerm(ws, null, request.getParameter("docid"),
						fileName, "IMAGE", "");

				WikiImage wikiImage = Environment.getProvider().getImage(fileName, maxDimension, doc, ws);

				// When the provider returns no image, nothing is written and the response body
				// stays empty.
				if (wikiImage != null) {
					responseImage(wikiImage, response);
				}

			}
		} catch (Exception e) {
			LOG.error("Exeption in ImageServlet", e);
			WikiServlet.handleExceptionFromServlet(request, response,
					WebSession.getWebSession(request, subSession), e, "../");
		}
	}

	/**
	 * Aus dem {@link WikiImage} wird die {@link HttpServletResponse} zusammengesetzt
	 * @param wikiImage
	 * @param response
	 * @throws IOException
	 */
	private void responseImage(WikiImage wikiImage, HttpServletResponse response) throws IOException {

		response.setContentType(wikiImage.getContentType());
		response.setHeader("Content-disposition", "inline; filename=" + wikiImage.getFileName());
		// ImageIO encodes the pixel data with a writer chosen by the extension as format name; if
		// no writer matches, write returns false and the body stays empty.
		ImageIO.write(wikiImage.getBufferedImage(), wikiImage.getExtension(), response.getOutputStream());
	}
}
