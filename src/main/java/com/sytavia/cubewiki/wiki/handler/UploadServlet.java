package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiFile;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisConverter;
import com.sytavia.cubewiki.wiki.provider.DoxisProvider;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.util.HtmlUtil;
import com.sytavia.cubewiki.wiki.util.ImageUtil;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Usage of this Servlet:
 * http://localhost:8080/[CONTEXT_PATH]/upload - update
 * http://localhost:8080/[CONTEXT_PATH]/upload?topic=[TOPIC_NAME]{&docid=[DOCID]} - preselection
 * This Servlet create an upload view of a new or an existing File/Image Document.
 * After uploading it will redirect to corresponding File- or Image-Servlet for viewing the document.
 * 
 */
public class UploadServlet extends CubeWikiServlet {


	/**
	 * Velocity template that draws the upload form.
	 */
	private static final String TEMPLATE = "upload.vm";
	
	private static final String PARAM_DEST_FILE = "destFile";
	private static final String PARAM_DESC = "uploadDescription";
	private static final String PARAM_CLASS = "archiveClassId";
	private static final String PARAM_SUBMIT = "submit";
	private static final String PARAM_TOPIC = "topic";

	/**
	 * default constructor
	 */
	public UploadServlet() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.sytavia.cubewiki.wiki.handler.CubeWikiServlet#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.sytavia.cubewiki.wiki.model.WikiModelView, com.sytavia.cubewiki.wiki.model.WikiPageInfo)
	 */
	@Override
	protected WikiModelView handleRequest(final HttpServletRequest request, final HttpServletResponse response, final WikiModelView modelView, final WikiPageInfo pageInfo) throws Exception {
		// The form context is always built first, so a failed check still shows a filled form with
		// its error message.
		buildUploadContext(request, modelView, pageInfo);
		return handleUpload(request, modelView);
	}

	/**
	 * if necessary create the context to display the page 
	 * @param request the request containing the necessary parameters
	 * @param modelView the view to add stuff to
	 * @param pageInfo a page info to use
	 * @throws Exception if anything goes wrong
	 */
	private void buildUploadContext(HttpServletRequest request, final WikiModelView modelView, final WikiPageInfo pageInfo) throws Exception {
		String docid = request.getParameter("docid");
		if(docid != null) {
			modelView.addObject("docid", docid);
		}

		modelView.addObject("pageTitle", docid != null ? new WikiMessage("upload.title.update") : new WikiMessage("upload.title"));
		
		modelView.addObject("uploadSubmit", new WikiMessage("upload.submit"));
		modelView.addObject("uploadClass", new WikiMessage("upload.file.class"));
		modelView.addObject("uploadDesc", new WikiMessage("upload.file.desc"));
		modelView.addObject("uploadDest", new WikiMessage("upload.file.dest"));
		modelView.addObject("uploadFormDesc", new WikiMessage("upload.desc"));
		modelView.addObject("uploadSource", new WikiMessage("upload.file.source"));
		
		final WebSession webSession = modelView.getWebSession();
		modelView.addObject("archiveClasses", webSession.getWikiObjects().getWikiSession().getClient().getValidArchiveClasses(webSession));
		
		// destination falls back from parameter to attribute to topic
		String dest = request.getParameter(PARAM_DEST_FILE);
		// The target name is taken from the request parameter, then the request attribute, then
		// the topic; the first non-blank value wins.
		dest = StringUtils.isBlank(dest) ? (String)request.getAttribute(PARAM_DEST_FILE)
				                         : dest;
		dest = StringUtils.isBlank(dest) ?        request.getParameter(PARAM_TOPIC)
				                         : dest;
		if(dest != null) {
			// Spaces become underscores, and the result is stored back as an attribute, which is
			// what the checks and upload read.
			dest = dest.replace(" ", "_");
			request.setAttribute(PARAM_DEST_FILE, dest);
		}
		String desc = request.getParameter(PARAM_DESC);
		desc = StringUtils.isBlank(desc) ? (String)request.getAttribute(PARAM_DESC) : desc; 
		modelView.addObject("paramUploadDest", dest);
		modelView.addObject("paramUploadDesc", desc!=null?desc:"");

		modelView.setVmContent(TEMPLATE);
	}

	/**
	 * Take care of uploaded files
	 * 
	 * @param request contains files to handle
	 * @param modelView the view to update
	 * @return the modified model view
	 * @throws Exception some error occurs
	 */
	private WikiModelView handleUpload(final HttpServletRequest request, final WikiModelView modelView) throws Exception {
		final WebSession webSession = modelView.getWebSession();
		@SuppressWarnings("unchecked")
		List<WikiFile> fileList = (List<WikiFile>) request.getAttribute("uploaded-files");
		// Without a submit, or when a check fails, all temporary uploaded files are deleted and
		// only the form is shown.
		if(request.getAttribute(PARAM_SUBMIT) == null ||
				!checkParameters(request, modelView) || 
				!checkTitle(request, modelView)) { 
			if(fileList!=null) {
				for(WikiFile file : fileList) {
					if(file != null)
						deleteUploadedFile(file);
				}
			}
			return modelView;
		} 
		
		// Only a single uploaded file is stored; a list with more files is neither stored nor
		// deleted here.
		if(fileList.size() == 1) {
            WikiFile file = fileList.get(0);
            if(file != null) {
                final String archiveClass = (String) request.getAttribute(PARAM_CLASS); 
            	final String dest = (String)request.getAttribute(PARAM_DEST_FILE);
            	final String desc = (String)request.getAttribute(PARAM_DESC);
            	
                file.setDestFileName(dest);
                file.setArchiveClassId(archiveClass);
                file.setVersionComment(desc);
                
                try {
                // Images and other files go to different provider methods; the returned ID is used
                // as the redirect's docid.
                final String docId = file.isImage()? Environment.getProvider().putImage(file, webSession) :
                					 Environment.getProvider().putFile(file, webSession);
                if(docId != null && !"".equals(docId)) {
                	// The cached page is cleared only when an ID came back.
                	webSession.getCache().clearWikiPage(file.getDocument());
                }
                Map<String, String> parameters = new HashMap<String, String>();
    			parameters.put("docid", docId);
    			String encoded = EvitaWebHelper.encode(dest);
                // The redirect points to the "Image:" or "File:" page of the new document.
                String baseLink = ServletUtil.getWikiLink((file.isImage()?"Image:":"File:")+encoded, parameters, webSession.getSubSessionName(), webSession.getContextPath(), modelView.getTabSession());    	
    			modelView.setRedirect(baseLink);            	

            	if(file.isImage()) {
            		// Images are cached at the configured size and at size 0 so both variants show
            		// the new content.
            		updateCache(webSession, modelView.getTabSession(), dest, docId);
            	}
                } finally {
                    // The temporary file goes also when storing or caching fails.
                    deleteUploadedFile(file);
                }
            }
        }
		return modelView;
	}
	
	/**
	 * Update the caches for the given image with the given docid
	 * 
	 * @param webSession a session to derive user and tenants
	 * @param tabSession a tab session unique to the user
	 * @param dest the location of the file and destination of the wiki page
	 * @param docId the id of the document
	 * @throws Exception if the document could not be found or the caches can not be built
	 */
	private void updateCache(final WebSession webSession, final String tabSession, final String dest, final String docId)
	       throws Exception {
		IDocument doc = DoxisUtilities.getDocumentFromIdOrSearchTerm(webSession, tabSession, docId, dest, "IMAGE", "");
		ImageUtil.addToCache(DoxisProvider.buildWikiImage(dest, doc,Integer.parseInt(Environment.get(Environment.PROP_IMAGE_SIZE)), webSession),webSession.getSubSessionName());
		ImageUtil.addToCache(DoxisProvider.buildWikiImage(dest, doc, 0, webSession),webSession.getSubSessionName());
	}
	
	/**
	 * Delete a temporary file
	 * 
	 * @param file the file to delete
	 */
	private void deleteUploadedFile(WikiFile file) {
		String url = file.getUrl();
		new File(url).delete();
		// delete directories if now empty
		for(int i=0; i<3; i++) {
			// Goes up three directory levels and removes each one that is now empty; the URL must
			// contain at least three separators or substring throws.
			url = url.substring(0, url.lastIndexOf(File.separator));
			deleteDir(url);
		}
	}
	
	/**
	 * Delete a directory if it is empty
	 * 
	 * @param url a string containing the reference to the directory
	 */
	private void deleteDir(String url) {
		File dir = new File(url);
		// Only an empty directory is removed, so other pending uploads in the same tree stay.
		if(dir.isDirectory() && dir.list().length < 1)
			dir.delete();
	}

	/**
	 * check if all parameters are present for document creation
	 * 
	 * @param request the request to check
	 * @param modelView the view to add error messages to
	 * @return true when all fields are valid
	 */
	private boolean checkParameters(final HttpServletRequest request, final WikiModelView modelView) {
		final WebSession webSession = modelView.getWebSession();
		final String archiveClass = (String)request.getAttribute(PARAM_CLASS);
		final String dest = (String)request.getAttribute(PARAM_DEST_FILE);
    	@SuppressWarnings("unchecked")
		List<WikiFile> fileList = (List<WikiFile>) request.getAttribute("uploaded-files");
    	if(fileList == null || fileList.isEmpty()) {
    		addErrorMsg(modelView, webSession.getLocalization().getLocaleString("TXT_ERROR"), webSession.getLocalization().getLocaleString("upload.error.filename"));
    		return false;
    	} else if (StringUtils.isBlank(archiveClass) || StringUtils.isBlank(dest)) {
    		addErrorMsg(modelView, webSession.getLocalization().getLocaleString("TXT_ERROR"), webSession.getLocalization().getLocaleString("ERR_MISSING_PARAMETER"));
    		return false;
    	} else if(!dest.contains(".")) {
    		addErrorMsg(modelView, webSession.getLocalization().getLocaleString("TXT_ERROR"), webSession.getLocalization().getLocaleString("TXT_NO_EXTENSION"));
    		return false;
    	}
		return true;
	}
	
	/**
	 * Check if the proposed title of the File already exists - return false if so
	 * 
	 * @param request contains the desired title
	 * @param modelView the view to add error messages 
	 * @return true if the file will possibly have a unique name
	 * @throws Exception if anything goes wrong
	 */
	private boolean checkTitle(final HttpServletRequest request, final WikiModelView modelView) throws Exception {
		final WebSession webSession = modelView.getWebSession();
		final String tabSession = modelView.getTabSession();
		final String title = (String)request.getAttribute(PARAM_DEST_FILE);
		final String desc = (String)request.getAttribute(PARAM_DESC);
		final String docId = request.getParameter("docid") != null ? request.getParameter("docid") : (String)request.getAttribute("docid");
		String ext = StringUtils.substringAfterLast(title, ".");
		String imageTypes = Environment.get(Environment.PROP_FILE_IMAGETYPELIST);
		// The extension chooses whether to search among images or files; as for the upload itself,
		// contains is a substring test of the lower-case extension on the configured list.
		IDocument doc = DoxisUtilities.getDocumentFromIdOrSearchTerm(webSession, tabSession, docId, title, imageTypes.contains(ext.toLowerCase()) ? "IMAGE" : "FILE", "");
		if(doc == null) {
			return true;
		}
		String docTitle = DoxisConverter.getDescriptorValue(webSession.getWikiObjects().getWikiSession().getClient().getTitelDescriptor(), doc);
		// The upload may go on only when it updates the same document with the same title; any
		// other match asks the user to update that document instead.
		if(doc.getDocumentID().getID().equals(docId) && (docTitle != null && docTitle.equals(title))) {
			return true;
		} else {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("topic", docTitle);
			parameters.put("docid", doc.getDocumentID().getID());
			parameters.put("uploadDescription", desc);
			String errorTitle = webSession.getLocalization().getLocaleString("TXT_ERROR");
			String link = HtmlUtil.tagLink(ServletUtil.getWikiLink("Special:Upload", parameters, webSession.getSubSessionName(), webSession.getContextPath(),
				modelView.getTabSession()), (new WikiMessage("filename.exists.link")).getMessage(webSession), null);
			String detail = ((new WikiMessage("filename.exists.detail")).getMessage(webSession))+"<br>"+link;
			addErrorMsg(modelView, errorTitle, detail);
			return false;
		}
	}
	
	/**
	 * Add an error message to the view
	 * 
	 * @param modelView the view to add the message to
	 * @param title the error title
	 * @param detail the error detail
	 */
	private void addErrorMsg(final WikiModelView modelView, final String title, final String detail) {
		modelView.addObject("msgErrorTitle", title);
		modelView.addObject("msgErrorDetail", detail);
	}
}
