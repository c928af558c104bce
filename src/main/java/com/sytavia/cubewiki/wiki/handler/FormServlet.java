package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.forms.Wikiform;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.render.engine.EngineWikiModel;
import com.sytavia.cubewiki.wiki.util.ServletUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays a wikiform read-only and offers the creation of new formdata for it.
 * 
 * A request carrying parameter "createData" for a topic in namespace "FORM" is
 * redirected to the creation of formdata for this form.
 */
public class FormServlet extends CubeWikiServlet {
	
	private static final String ATTR_WIKIFORM = "wikiform";
	
	private static final String TEMPL_DATACREATOR = "formdataCreator";
	private static final String TEMPL_DATATITLE = "formDataTitle";
	
	private static final String PARAM_CREATEDATA = "createData";
	private static final String PARAM_DATATITLE = "formDataTitle";
	private static final String PARAM_FORMNAME = "formname";
	private static final String PARAM_EDITFORMDATA = "editformdata";
	
	private static final SimpleDateFormat timeStampFormat = new SimpleDateFormat("");

	@Override
	protected WikiModelView handleRequest(HttpServletRequest request,
			HttpServletResponse response, WikiModelView mv, WikiPageInfo pageInfo)
			throws Exception {
		
		if(checkRedirect(request, mv, pageInfo)) return mv;
		
		//Looks like we are loading an existing definitions 
		WikiPage formPage = Environment.getProvider().getPageFromProvider(pageInfo, mv, request.getParameter("fulltext"),request.getParameter("version"));
		
		buildContext(formPage, mv, pageInfo);
		compileWikiForm(formPage, mv, pageInfo);
		
		buildFormDataCreator(formPage, mv);
		renderFormSyntax(mv, pageInfo);
		
		return mv;
	}
	
	/**
	 * Checks for requests to create new formdata, i.e. request parameter PARAM_CREATEDATA
	 * @param request
	 * @param mv
	 * @param pageInfo
	 * @return
	 */
	private boolean checkRedirect(HttpServletRequest request, WikiModelView mv, WikiPageInfo pageInfo) {
		if(request.getParameter(PARAM_CREATEDATA) != null && "FORM".equalsIgnoreCase(pageInfo.getNamespace())) {
			//We have a request to create a formdata as conclusion of above wikiform by submitting title to new formdata
			//Thus we trigger a redirect to create the formdata.
			
			Map<String, String> params = new HashMap<String, String>();
			params.put(PARAM_FORMNAME, pageInfo.getTopic()); //Scheduled for formname
			params.put(PARAM_EDITFORMDATA, PARAM_EDITFORMDATA);
			mv.setRedirect(ServletUtil.getWikiLink("FORMDATA:"+formDataTitleFromRequest(request), params, mv.getWebSession().getSubSessionName(),mv.getWebSession().getContextPath(), mv.getTabSession()));
			
			return true;
		}
		return false;
	}
	
	private void buildFormDataCreator(WikiPage formPage, WikiModelView mv) {
		//Only permitted if there is at least one input
		if(((Wikiform)mv.getObject(ATTR_WIKIFORM)).getInputElements().size() > 0) {
			mv.addObject(TEMPL_DATACREATOR, true);
			String timeStamp;
			synchronized (timeStampFormat) {
				timeStamp = timeStampFormat.format(new Date());
			}
			mv.addObject(TEMPL_DATATITLE, formPage.getTopic() + timeStamp);
		}
	}
	
	private void buildContext(WikiPage formPage, WikiModelView mv, WikiPageInfo pageInfo) throws Exception {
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
		
		mv.setVmContent("form.vm");
		mv.addObject("pageTitle", ServletUtil.getFormattedNamespace(pageInfo.getNamespace())+":"+pageInfo.getTopic(true));
		mv.addObject("docid", formPage.getDocumentId());
	}
	
	private void compileWikiForm(WikiPage formPage, WikiModelView mv, WikiPageInfo pageInfo) throws Exception {
		//Must render forms scheduled for search-output first
		String content = SearchServlet.renderDmsSearch(mv, EngineWikiModel.replaceDescriptors(mv.getWebSession(), formPage), formPage, pageInfo.isInTab());

		String result = ServletUtil.escapeBracketsOfNonHtmlTags(OWASPHelper.unescapeHtml(
				Environment.getEngine().render(content,
						formPage.getTopic(), formPage.getNamespace(),
						mv.getTabSession(),
						mv.getWebSession())));
		
		Wikiform wikiform = Wikiform.compile(result);
		wikiform.setReadOnly(true);
		
		mv.addObject(ATTR_WIKIFORM, wikiform);
	}
	
	private void renderFormSyntax(WikiModelView mv, WikiPageInfo pageInfo) throws Exception {
		if(mv.getObject(ATTR_WIKIFORM) == null) throw new RuntimeException("Missing Wikiform-Object");
		mv.addObject("pageContent", ((Wikiform) mv.getObject(ATTR_WIKIFORM)).render());
	}
	
	
	private String formDataTitleFromRequest(HttpServletRequest request) {
		String PARAM_NAME = PARAM_DATATITLE;
		
		//From http-request
		if(request.getParameter(PARAM_NAME) != null ) {
			return request.getParameter(PARAM_NAME);
		}
		
		//From websession-request-parameters
		String sessionParam = (String) WebSession.getWebSession(request)
									.getRequestParameters().get(PARAM_NAME);
		if(StringUtils.isNotEmpty(sessionParam)) return sessionParam;
		
		return null;
	}
}
