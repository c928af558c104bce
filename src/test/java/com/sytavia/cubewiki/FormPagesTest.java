/*
 * Exercises form pages and the data entered through them, via the wiki servlet. A form is saved
 * once under FORM:J13Order before all tests. Each test then views it, or opens or submits a data
 * page under FORMDATA:, and reads the stored result back through the provider to check the JSON
 * the data was saved as. Submissions go through submit, which posts every field the way a browser
 * would. Each test uses its own data title, so stored data from one test does not meet another.
 */
package com.sytavia.cubewiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.WikiUtil;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.conversion.JsonConverter;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.FormDataModel;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.TableItem;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.server.ClientProfile;

/** Form pages (FORM:) and the form data (FORMDATA:) entered through them. */
public class FormPagesTest {

	/**
	 * {!type|name|options!} places an input, while {?type|name?} only declares one; a declared
	 * input is placed later by {&name&} or used as a table column. lbx options are written
	 * value@label, and the orders table is given rowcount=2.
	 */
	private static final String FORM = "Name: {!txt|name|required|maxlength=40!}\n"
			+ "{= Customer | required =}Age: {!num|age|min=0|max=130!}{= / =}\n"
			+ "Born: {!date|born!} Colour: {!lbx|colour|+r@Red|+g@Green!} Agree: {!cbx|agree|required!}\n"
			+ "{?txt|note?}Note: {&note&}\n"
			+ "{?txt|item?}{?num|qty|min=1?}{!tbl|orders|+item@Item|+qty@Quantity|rowcount=2!}\n";

	private final WikiTestSupport browser = new WikiTestSupport();

	@BeforeClass
	public static void createForm() throws Exception {
		// A fresh WikiTestSupport is used, since the static set-up cannot reach the browser field.
		MockHttpServletResponse saved = new WikiTestSupport().post("/Special:Edit", "topic", "FORM:J13Order", "version", "NONE",
				"contents", FORM, "archiveClassId", "WIKI", "save", "Save");
		assertEquals(302, saved.getStatus());
	}

	/** The stored page of that namespace and title, read as the wiki reads it, or null. */
	private WikiPage stored(String namespace, String title) throws Exception {
		WebSession webSession = WebSession.getWebSession(browser.request("GET", "/"));
		// Looks the document up by namespace and title; the result is null when none exists, which
		// the invalid-data test relies on.
		IDocument doc = DoxisUtilities.getDocumentFromIdOrSearchTerm(webSession, null, null, title, namespace, null);
		return doc == null ? null : Environment.getProvider().buildWikiPage(doc, webSession);
	}

	private static String value(Item item) {
		// Takes the first value; the cast fails for any item that is not a DefaultItem.
		return ((DefaultItem) item).getValues()[0];
	}

	/** Posts the values as a browser sends the form (all text inputs, ticked boxes only). */
	private MockHttpServletResponse submit(String title, String name, String age, String colour) throws Exception {
		// Table cells are posted as wf_<table>:<column>#<row>, here rows 0 and 1. wf_note is sent
		// empty, and the agree box is sent as on, the way a ticked checkbox arrives.
		return browser.post("/FORMDATA:" + title, "formname", "J13Order", "editformdata", "1", "submit", "Save",
				"wf_name", name, "wf_age", age, "wf_born", "1982-05-01", "wf_colour", colour, "wf_agree", "on", "wf_note", "",
				"wf_orders:item#0", "Pen", "wf_orders:qty#0", "3", "wf_orders:item#1", "\u00c4pfel", "wf_orders:qty#1", "1");
	}

	@Test
	public void formPageShowsFormReadOnlyAndCreatesData() throws Exception {
		String page = browser.get("/FORM:J13Order").getContentAsString();
		// Shown from the FORM page, the inputs are readonly, next to a title field and a
		// createData control for new data.
		assertTrue(page, page.contains("name=\"wf_name\" required maxlength=\"40\" readonly"));
		assertTrue(page, page.contains("name=\"formDataTitle\"") && page.contains("name=\"createData\""));
		MockHttpServletResponse created = browser.get("/FORM:J13Order", "formDataTitle", "J13-New", "createData", "1");
		// Creating data answers with a redirect into the edit view of FORMDATA:J13-New, with the
		// form named.
		assertEquals(302, created.getStatus());
		String location = created.getRedirectedUrl();
		assertTrue(location, location.contains("/wiki/FORMDATA:J13-New?") && location.contains("formname=J13Order")
				&& location.contains("editformdata=editformdata"));
	}

	@Test
	public void validDataIsStoredAsJsonAndShownReadOnly() throws Exception {
		String form = browser.get("/FORMDATA:J13-Valid", "formname", "J13Order", "editformdata", "editformdata").getContentAsString();
		assertTrue(form, form.contains("name=\"wf_name\" required maxlength=\"40\" >") && form.contains("name=\"submit\""));

		MockHttpServletResponse saved = submit("J13-Valid", "J\u00f6rg M\u00fc\u00dfig", "42", "g");
		// Valid input is saved and answered with a redirect back to the data page.
		assertEquals(302, saved.getStatus());
		assertTrue(saved.getRedirectedUrl(), saved.getRedirectedUrl().contains("/wiki/FORMDATA:J13-Valid?"));
		WikiPage data = stored("FORMDATA", "J13-Valid");
		FormDataModel json = JsonConverter.toFormDataModel(data.getText());
		assertEquals("42", value(json.getItemByName("age")));
		// The umlauts are kept, but the sharp s of the submitted name is stored as ss.
		assertEquals("J\u00f6rg M\u00fcssig", value(json.getItemByName("name")));
		assertEquals("\u00c4pfel", value(((TableItem) json.getItemByName("orders")).getRows()[1].getItemByName("item")));
		// The data page records the document id of the form it was made with.
		assertEquals(stored("FORM", "J13Order").getDocumentId(), data.getWikiformId());

		// Another browser, with no form named in its requests: the form comes from the stored form id.
		String shown = new WikiTestSupport().get("/FORMDATA:J13-Valid").getContentAsString();
		assertTrue(shown, shown.contains("name=\"wf_name\" value=\"J\u00f6rg M\u00fcssig\" required maxlength=\"40\" readonly"));
		assertTrue(shown, shown.contains("<option value=\"g\" selected=\"selected\" >Green</option>"));
		// Table cells come out with backslash-escaped quotes around their values.
		assertTrue(shown, shown.contains("value=\\\"\u00c4pfel\\\" readonly"));
		assertFalse(shown, shown.contains("name=\"submit\""));
	}

	@Test
	public void storedDataIsEditedIntoNewVersion() throws Exception {
		assertEquals(302, submit("J13-Edit", "Anna", "30", "r").getStatus());
		// The version before editing is kept, to show that the second submit makes a new one.
		String version = stored("FORMDATA", "J13-Edit").getVersion();
		// No formname is given here, so the form is found from the stored data, and the stored age
		// fills the input.
		String form = browser.get("/FORMDATA:J13-Edit", "editformdata", "1").getContentAsString();
		assertTrue(form, form.contains("name=\"wf_age\" value=\"30\" max=\"130\" min=\"0\" >") && form.contains("name=\"submit\""));

		assertEquals(302, submit("J13-Edit", "Anna", "31", "r").getStatus());
		WikiPage data = stored("FORMDATA", "J13-Edit");
		assertNotEquals(version, data.getVersion());
		assertEquals("31", value(JsonConverter.toFormDataModel(data.getText()).getItemByName("age")));
	}

	@Test
	public void invalidDataIsShownAgainWithFaultsAndNotStored() throws Exception {
		MockHttpServletResponse response = submit("J13-Invalid", "", "x", "b");
		// A 200 instead of a redirect: the form is shown again with one fault per wrong field, the
		// entered values kept and nothing saved. The empty note gives no fault, since it is not
		// required.
		assertEquals(200, response.getStatus());
		String page = response.getContentAsString();
		assertTrue(page, page.contains("<li>name: value must not be empty</li>"));
		assertTrue(page, page.contains("<li>age: value is not a number, but should</li>"));
		assertTrue(page, page.contains("<li>colour: value is not in the option list</li>"));
		assertTrue(page, page.contains("name=\"wf_age\" value=\"x\"") && page.contains("name=\"submit\""));
		assertNull(stored("FORMDATA", "J13-Invalid"));
	}

	@Test
	public void dataWithoutKnownFormListsFormPages() throws Exception {
		// With no stored data and no form name, the page offers the form pages to choose from and
		// no submit button.
		String page = new WikiTestSupport().get("/FORMDATA:J13-Orphan").getContentAsString();
		assertTrue(page, page.contains("formname=J13Order&amp;editformdata=1\">J13Order</a>"));
		assertFalse(page, page.contains("name=\"submit\""));
	}

	/** A form page as the document server may answer it: its custom namespace holds no values. */
	@Test
	public void formTopicWithEmptyCustomNamespace() throws Exception {
		WebSession webSession = WebSession.getWebSession(browser.request("GET", "/"));
		ClientProfile client = webSession.getWikiObjects().getWikiSession().getClient();
		final Map<IDescriptor, String[]> values = new HashMap<IDescriptor, String[]>();
		values.put(client.getTitelDescriptor(), new String[] { "J13Order" });
		values.put(client.getNameSpaceDescriptor(), new String[] { "FORM" });
		values.put(client.getCustomNameSpaceDescriptor(), new String[0]);
		// Every call on the document proxy is answered as a descriptor lookup keyed by its first
		// argument. It returns null for an unknown descriptor, else a value proxy whose calls all
		// return that descriptor's array.
		IDocument doc = (IDocument) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDocument.class },
				(proxy, getDescriptor, args) -> !values.containsKey(args[0]) ? null
						: Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IValueDescriptor.class },
								(value, getStringValues, none) -> values.get(args[0])));
		// With the custom namespace empty, the topic still comes out, with the namespace written
		// as Form.
		assertEquals("Form:J13Order", WikiUtil.getWikiTopic(webSession, doc));
	}

	@Test
	public void editPreviewOfFormCompilesReferences() throws Exception {
		// Preview posts the form without saving. {&note&} must be turned into the note input
		// declared earlier, and no wf_error marker may appear.
		String page = browser.post("/Special:Edit", "topic", "FORM:J13Order", "contents", FORM, "archiveClassId", "WIKI",
				"preview", "Preview").getContentAsString();
		assertTrue(page, page.contains("Note: <input class=\"wf_txt\" type=\"text\" name=\"wf_note\" >"));
		assertFalse(page, page.contains("wf_error"));
	}
}
