package com.sytavia.cubewiki.wiki.forms;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.FormDataModel;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.FormValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.formelements.FormElement;
import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Wikiform class represents a compiled form that can be rendered or used to create its FormValidator.
 */
public class Wikiform implements Serializable {
	private static final long serialVersionUID = 3599915755763181789L;
	
	private List<FormElement> elements;
	
	/**
	 * Package-private: forms are built through compile.
	 */
	Wikiform(List<FormElement> elems) {
		elements = elems;
	}
	
	/**
	 * Compiles a wiki-formatted form and returns the compiled form
	 * @param formCode		the wiki-formatted form
	 * @return				the compiled form
	 * @throws Exception
	 */
	public static Wikiform compile(String formCode) throws Exception {
		return WikiformCompiler.compileForm(formCode);
	}
	
	/**
	 * Renders all form elements, including error elements, to an HTML string
	 * @return html code of the form
	 * @throws Exception
	 */
	public String render() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (FormElement fe : elements) {
			sb.append(fe.render());
		}
		return sb.toString();
	}
	/**
	 * Renders the FormElements using the information of the FormDataModel
	 * @param fdm the previously created FormDataModel
	 * @return the rendered FormElements in an html string
	 * @throws Exception
	 */
	public String render(FormDataModel fdm) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (FormElement fe : elements) {
			if (fe instanceof InputElement) {
				InputElement ie = (InputElement) fe;
				Item item = null;
				// Elements with no submitted data render from an empty item rather than null.
				if (fdm.containsName(ie.getName()))
					item = fdm.getItemByName(ie.getName());
				else
					item = new DefaultItem(ie.getName(), new String[0]);
				sb.append(ie.render(item));
			}
			else {
				sb.append(fe.render());
			}
		}
		return sb.toString();
	}
	public FormValidator createFormValidator() {
		// Keyed by element name; an element placed twice under the same name leaves a single
		// validator.
		HashMap<String, ItemValidator> validators = new HashMap<String, ItemValidator>();
		for (FormElement fe : elements) {
			if (fe instanceof InputElement)
				validators.put(((InputElement) fe).getName(), ((InputElement) fe).createValidator());
		}
		return new FormValidator(validators);
	}
	
	public List<InputElement> getInputElements() {
		ArrayList<InputElement> res = new ArrayList<InputElement>();
		for (FormElement fe : elements) {
			if (fe instanceof InputElement)
				res.add((InputElement) fe);
		}
		return res;
	}
	
	/**
	 * Marker telling temporary readonly values apart from ones written in the form definition.
	 */
	private static final String READONLY_TEMP = "temp";
	
	/**
	 * Calls must pair: setReadOnly(false) removes only the marker added by setReadOnly(true) and
	 * keeps readonly values the author set.
	 */
	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			// add a temporary (unused) value to the 'readonly' parameters of all
			// InputElements without any value so they can be rendered as readonly
			for (InputElement ie : getInputElements()) {
				String state = ie.getParameter(Constants.PARAM_READONLY);
				if (state == null || state.isEmpty())
					ie.addParameter(Constants.PARAM_READONLY, READONLY_TEMP);
			}
		} else {
			// reverse previous action (except for elements that actually got the 'readonly' parameter
			// applied in their code)
			for (InputElement ie : getInputElements()) {
				if (READONLY_TEMP.equals(ie.getParameter(Constants.PARAM_READONLY)))
					ie.removeParameter(Constants.PARAM_READONLY);
			}
		}
	}
}
