package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.forms.Wikiform;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.conversion.ConversionException;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.conversion.JsonConverter;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.FormDataInterpreter;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.FormDataModel;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationError;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationResult;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.render.engine.EngineWikiModel;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.framework.BluelineHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the creation of Formdata
 * 
 * FormDataServlet interprets a request for a topic with its namespace "FORMDATA"
 * 
 * The servlet determines the form for the formdata by looking into the following sources:
 * <ol>
 *   <li>1. If the request (or the session) includes parameter "formid" the form with this ID is loaded from dms</li>
 *   <li>2. If preloaded wiki-page carries a form id it is loaded from dms</li>
 *   <li>3. If the request (or the session) includes parameter "formname" the form with this name is loaded from dms</li>
 *   <li>4. Otherwise all known forms are offered for selection</li>
 * </ol>
 * 
 * The current user may either create new formdata or edit an existing one.
 */
public class FormDataServlet  extends CubeWikiServlet {
	
	private static final String SPECIAL_EDIT = "edit";
	
	private static final String ATTR_WIKIFORM = "wikiform";
	private static final String ATTR_FORMDATA = "formdatamodel";
	
	private static final String TEMPL_EDITFORMDATA = "editFormData";
	private static final String TEMPL_FORMSELECT = "formSelect";
	private static final String TEMPL_FORMID = "formid";
	private static final String TEMPL_FORMNAME = "formname";
	private static final String TEMPL_FORMVERSION = "formVersion";
	
	private static final String PARAM_SUBMIT = "submit";
	private static final String PARAM_FORMNAME = "formname";
	private static final String PARAM_FORMID = "formid";
	private static final String PARAM_EDITFORMDATA = "editformdata";
	
	private static final SimpleDateFormat timeStampFormat = new SimpleDateFormat("");

	@Override
	protected WikiModelView handleRequest(HttpServletRequest request,
			HttpServletResponse response, WikiModelView mv, WikiPageInfo pageInfo)
			throws Exception {
		mv.setVmContent("formdata.vm");
		mv.addObject("pageTitle", ServletUtil.getFormattedNamespace(pageInfo.getNamespace())+":"+pageInfo.getTopic(true));
		
		//Looks like we are loading an existing definitions 
		WikiPage dataPage = Environment.getProvider().getPageFromProvider(pageInfo, mv, request.getParameter("fulltext"),request.getParameter("version"));
		if(dataPage.getVersion().equals("NONE")) {
			dataPage.setText("");
		}
				
		//Determine the underlying form for the formdata
		WikiPage formPage = getFormPage(request, dataPage, mv);
		if ( formPage != null ) {
			
			buildContext(request, formPage, dataPage, mv, pageInfo);
			compileWikiForm(formPage, mv, pageInfo);
			
			handleSubmission(request, formPage, dataPage, mv);
			
			renderWikiForm(dataPage, mv, pageInfo);
			
		} else {
			return handleUndeterminedForm(mv);
		}
		
		return mv;
	}
	
	/**
	 * Attaches all known forms to the view for optional selection
	 */
	private WikiModelView handleUndeterminedForm(WikiModelView mv) throws Exception {	
		mv.addObject(TEMPL_FORMSELECT, Environment.getProvider().getAllPagesWithNamespace("FORM", mv.getWebSession()));
		mv.addObject("msgErrorTitle", "Form not found");
		mv.addObject("msgErrorDetail", "Form could not be determined, please choose one");
		return mv;
	}
	
	/**
	 * Determine the form for this formdata
	 * @param request
	 * @param dataPage
	 * @param mv
	 * @return
	 * @throws Exception
	 */
	private WikiPage getFormPage(HttpServletRequest request, WikiPage dataPage, WikiModelView mv) throws Exception {
		
		//1. If the request includes parameter "formid" the form with this ID is loaded from dms
		String formid = formIdFromRequest(request);
		if(StringUtils.isNotEmpty(formid)) {
			IDocument doc = BluelineHelper.getDocument(mv.getWebSession(), mv.getTabSession(), formid);
			WikiPage request_form = Environment.getProvider().buildWikiPage(doc, mv.getWebSession());
			if("FORM".equalsIgnoreCase(request_form.getNamespace())) {
				return request_form;
			}
		}
		
		//2. If preloaded wiki-page carries a form id it is loaded from dms
		if(dataPage.getWikiformId() != null) {
			IDocument doc = BluelineHelper.getDocument(mv.getWebSession(), mv.getTabSession(), dataPage.getWikiformId());
			WikiPage preFormPage = Environment.getProvider().buildWikiPage(doc, mv.getWebSession());
			if("FORM".equalsIgnoreCase(preFormPage.getNamespace())) {
				return preFormPage;
			}
		}
		
		//3. If the request includes parameter "formname" the form with this name is loaded from dms
		String formname = formNameFromRequest(request);
		if(formname != null) {
			WikiPageInfo pageInfo = new WikiPageInfo(formname, "FORM");
			WikiPage request_form = Environment.getProvider().getPageFromProvider(pageInfo, mv, request.getParameter("fulltext"), request.getParameter("version"));
			if(!"NONE".equals(request_form.getVersion())) {
				return request_form;
			}
		}
		
		//4. No form for this formdata found
		return null;
	}
	
	private void buildContext(HttpServletRequest request, WikiPage formPage, WikiPage dataPage, WikiModelView mv, WikiPageInfo pageInfo) throws Exception {
		mv.addObject("hasCategory", !formPage.getCategories().isEmpty());
		if (!formPage.getCategories().isEmpty()) {
			mv.addObject("categories", formPage.getCategories());
			mv.addObject("category", new WikiMessage("wiki.category").getMessage(mv.getWebSession()));
		}
		
		mv.addObject("hasAlias", !formPage.getAlias().isEmpty());
		if (!formPage.getAlias().isEmpty()){
			mv.addObject("aliases", formPage.getAlias());
			mv.addObject("alias", "Alias");
		}
		
		//Add information about the form to the view
		mv.addObject(TEMPL_FORMID, formPage.getDocumentId());
		mv.addObject(TEMPL_FORMNAME, formPage.getTopic());
		mv.addObject(TEMPL_FORMVERSION, formPage.getVersion());
		mv.addObject("docid", formPage.getDocumentId());
		
		//Check for edit-special as request parameter
		if(request.getParameter(PARAM_EDITFORMDATA) != null || 
				mv.getWebSession().getRequestParameters().get(PARAM_EDITFORMDATA) != null ||
				"NONE".equalsIgnoreCase(dataPage.getVersion())) {
			pageInfo.setSpecial(SPECIAL_EDIT);
		}
	}
	
	private void compileWikiForm(WikiPage formPage, WikiModelView mv, WikiPageInfo pageInfo) throws Exception {
		//Must render forms scheduled for search-output first
		String content = SearchServlet.renderDmsSearch(mv, EngineWikiModel.replaceDescriptors(mv.getWebSession(), formPage), formPage, pageInfo.isInTab());
		

		String result = ServletUtil.escapeBracketsOfNonHtmlTags(OWASPHelper.unescapeHtml(
				Environment.getEngine().render(content,
						formPage.getTopic(), formPage.getNamespace(),
						mv.getTabSession(),
						mv.getWebSession())));
		
		Wikiform form = Wikiform.compile(result);
		if(!form.getInputElements().isEmpty()) {
			//Pre-view formdata if view in edit-mode
			if(SPECIAL_EDIT.equals(pageInfo.getSpecial())) {
				mv.addObject(TEMPL_EDITFORMDATA, true);
			} else {
				form.setReadOnly(true);
			}
		}
		
		mv.addObject(ATTR_WIKIFORM, form);
	}
	
	/** Processes a request carrying formdata that requires validation and storing in db */
	private void handleSubmission(HttpServletRequest request, WikiPage formPage, WikiPage dataPage, WikiModelView mv) throws Exception {
		if(request.getParameter(PARAM_SUBMIT) == null) return; //No formdata in this request
		
		if(mv.getObject(ATTR_WIKIFORM) == null) throw new RuntimeException("Missing Wikiform-Object");
		Wikiform wikiform = (Wikiform) mv.getObject(ATTR_WIKIFORM);
		
		FormDataModel formdata = FormDataInterpreter.interpret(request.getParameterMap());
		
		ValidationResult validated = wikiform.createFormValidator().validate(formdata);
		if(!validated.isValid()) {
			//Validation errors are not thrown to a webrequest as this would result in an error-status-code.
			//Instead we model this error that it can be displayed in the wiki window.
			mv.addObject("msgErrorTitle", "Validation failed");
			mv.addObject("msgErrorDetail", buildValidationErrorMsg(validated));
			//As form data failed to be validated we have to render the data initially submitted by user.
			mv.addObject(ATTR_FORMDATA, formdata);
			return; //Caller handles rendering
		}
				
		//Build page to store in db via provider api
		WikiPage page = buildFormDataPage(dataPage, formPage, formdata);
		
		//Put page to db
		String id = Environment.getProvider().putPage(page, mv.getWebSession(),mv.getTabSession());
		
		//Initiate redirect to view dms-entry
		WikiPageInfo useInfo = new WikiPageInfo(page.getTopic(),page.getNamespace());
		useInfo.setDocid(id);
		mv.setRedirect(ServletUtil.getWikiLink(useInfo, mv.getWebSession(), mv.getTabSession()));
	}
	private WikiPage buildFormDataPage(WikiPage under, WikiPage form, FormDataModel formdata) throws ConversionException {
		WikiPage fdp = under != null ? under : new WikiPage();
		if(StringUtils.isEmpty(fdp.getTopic())) {
			String timeStamp;
			synchronized (timeStampFormat) {
				timeStamp = timeStampFormat.format(new Date());
			}
			fdp.setTopic(form.getTopic() + timeStamp);
		}
		fdp.setNamespace("FORMDATA");
		fdp.setText(replaceUmlaut(JsonConverter.toJson(formdata)));
		fdp.setWikiformId(form.getID());
		fdp.setContentType(3);
		
		if(StringUtils.isEmpty(fdp.getCustomNamespace())) fdp.setCustomNamespace(form.getCustomNamespace());
		if(StringUtils.isEmpty(fdp.getVersion())) fdp.setVersion("NONE");
		if(StringUtils.isEmpty(fdp.getArchiveClassId())) fdp.setArchiveClassId(form.getArchiveClassId());

		return fdp;
	}	
	
	private void renderWikiForm(WikiPage dataPage, WikiModelView mv, WikiPageInfo pageInfo) throws Exception {
		if(mv.getObject(ATTR_WIKIFORM) == null) throw new RuntimeException("Missing Wikiform-Object");
		Wikiform wikiform = (Wikiform) mv.getObject(ATTR_WIKIFORM);
		
		String html = null;
		
		if(mv.getObject(ATTR_FORMDATA) != null) {
			html = wikiform.render((FormDataModel) mv.getObject(ATTR_FORMDATA));
		} else if(dataPage != null && !StringUtils.isEmpty(dataPage.getText())) {			
			html = wikiform.render(JsonConverter.toFormDataModel(dataPage.getText()));
		} else {
			html = wikiform.render();
		}
		mv.addObject("pageContent", html);		
	}
	
	private String buildValidationErrorMsg(ValidationResult res) {
		StringBuilder msg = new StringBuilder();
		msg.append("Submitted formdata could not be validated for the following reason(s):");
		msg.append("<br><ul>");
		
		for(ValidationError error : res.getErrors()) {
			msg.append("<li>");
			msg.append(error.getItemName());
			if(error.getTableName() != null) {
				msg.append(" (table ").append(error.getTableName()).append(", line ").append(error.getTableLine());
				msg.append(")");
			}
			msg.append(": ").append(error.getMessage());
			msg.append("</li>");
		}
		
		msg.append("</ul>");
		return msg.toString();
	}
	
	
	private String formNameFromRequest(HttpServletRequest request) {
		String PARAM_NAME = PARAM_FORMNAME;
		
		//From http-request
		if(request.getParameter(PARAM_NAME) != null ) {
			return request.getParameter(PARAM_NAME);
		}
		//From websession-request-parameters
		return (String) WebSession.getWebSession(request)
									.getRequestParameters().get(PARAM_NAME);
	}
	
	private String formIdFromRequest(HttpServletRequest request) {
		String PARAM_NAME = PARAM_FORMID;
		
		//From http-request
		if(request.getParameter(PARAM_NAME) != null ) {
			return request.getParameter(PARAM_NAME);
		}
		//From websession-request-parameters
		return (String) WebSession.getWebSession(request)
									.getRequestParameters().get(PARAM_NAME);
	}
	
	private static String replaceUmlaut(String text) {
		text = text.replaceAll("", "");
		text = text.replaceAll("", "");
		text = text.replaceAll("", "");
		text = text.replaceAll("\u00DF", "ss");
		text = text.replaceAll("", "");
		text = text.replaceAll("", "");
		text = text.replaceAll("", "");
		text = text.replaceAll("", "");
		text = text.replaceAll("", "");
		text = text.replaceAll("", "");
		return text;
	}
}
