/*
 * Renders a table of input columns through a Velocity template and builds a validator for it. Each
 * column wraps another InputElement. On render, read-only flags are first pushed down to the
 * columns, then the columns, name, a fresh id, fixed flag, row count and escaping helper go into
 * the template context. When a TableItem is given, each of its rows is rendered cell by cell by
 * the column elements and passed as JSON. The validator maps each column's item name to that
 * column's own validator.
 */
package com.sytavia.cubewiki.wiki.forms.formelements.inputelements;

import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.TableItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.TableItemValidator;
import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InputTable extends InputElement {

	private static final long serialVersionUID = -8550551158280143935L;
	
	private static final String ROWCOUNT = "rowcount";
	private static final String FIXED = "fixed";
	private static final String READONLY_TEMP = "temp";
	
	/**
	 * Shared by every table and never reset, so ids run tbl0, tbl1 and onward across all renders
	 * in the class loader.
	 */
	private static int id_counter = 0;
	private static VelocityEngine ve = new VelocityEngine();
	/**
	 * Loaded once in the static block. It stays null if engine initialisation or template loading
	 * fails, because the exception is only printed.
	 */
	private static Template vTemplate;
	private List<InputTableColumn> columns = new ArrayList<InputTableColumn>();
	
	static {
		// Initialise Velocity
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		
		try {
			ve.init();
			vTemplate = ve.getTemplate("/com/sytavia/cubewiki/wiki/forms/formelements/resource/formtable.vm");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String render(Item item) throws Exception {
		// Must run before the context is filled, because it changes the parameters that the
		// template and the column renders read.
		applyReadOnly();
		
		VelocityContext context = new VelocityContext();
		context.put("tableColumns", this.columns);
		context.put("tableName", this.webName());
		context.put("tableId", this.newID());
		context.put("tableFixed", this.getParameter().containsKey(FIXED));
		context.put("rowcount", this.rowcount());
		// The class object itself is passed, so the template can call its methods for escaping.
		context.put("esc", OWASPHelper.class);
		
		if(item != null && item instanceof TableItem){
			context.put("rowload", jsonRows((TableItem) item).toString());
		}
		
		StringWriter writer = new StringWriter();
		vTemplate.merge(context, writer);
		
		return writer.toString();
	}
	
	@SuppressWarnings("unchecked")
	private JSONArray jsonRows(TableItem item) throws Exception {
		JSONArray array = new JSONArray();
		
		for(TableItem.TableItemRow row : item.getRows()){
			JSONObject jsonRow = new JSONObject();
			
			for(InputTableColumn col : this.columns){
				Item i = row.getItemByName(col.getItemName());
				jsonRow.put(col.element.webName(), col.element.render(i));
			}
			
			array.add(jsonRow);
		}
		
		return array;
	}

	public void addInputElement(InputElement element, String label) {
		columns.add(new InputTableColumn(element, label));
	}
	
	private String newID(){
		return "tbl" + id_counter ++;
	}
	
	@Override
	public ItemValidator createValidator() {
		HashMap<String, ItemValidator> validators = new HashMap<String, ItemValidator>();
		for(InputTableColumn col : this.columns){
			// The key is the part of the element name after the first colon, so "t:price" becomes
			// "price". Columns that share a key overwrite one another, and the later one wins.
			validators.put(StringUtils.substringAfter(col.getElement().getName(),":"), col.getElement().createValidator());
		}
		
		return new TableItemValidator(validators);
	}
	
	/**
	 * Marks anything it adds with "temp", so a later render without "readonly" removes only those
	 * markers and keeps flags the author set. A column's readonly is added only when it is missing
	 * or empty.
	 */
	private void applyReadOnly(){
		if(this.getParameter().containsKey("readonly")){
			if(!this.getParameter().containsKey(FIXED)){
				this.getParameter().put(FIXED, READONLY_TEMP);
			}
			
			for(InputTableColumn col : this.columns){
				String localReadOnly = col.getElement().getParameter("readonly");
				if(localReadOnly == null || localReadOnly.isEmpty()){
					col.getElement().addParameter("readonly", READONLY_TEMP);
				}
			}
		} else {
			if(READONLY_TEMP.equals(this.getParameter().get(FIXED))){
				this.getParameter().remove(FIXED);
			}
			
			for(InputTableColumn col : this.columns){
				if(READONLY_TEMP.equals(col.getElement().getParameter("readonly"))){
					col.getElement().removeParameter("readonly");
				}
			}
		}
	}
	
	/**
	 * Falls back to 1 when the parameter is absent or not an integer: "3" gives 3, while "abc"
	 * gives 1.
	 */
	private int rowcount(){
		if(this.getParameter().containsKey(ROWCOUNT)){
			try {
				return Integer.parseInt(this.getParameter().get(ROWCOUNT));
			} catch (NumberFormatException e) {/*return default*/}
		}
		
		return 1;
	}
	
	/**
	 * Inner class, so each column is tied to its table instance. It pairs an element with its
	 * display label.
	 */
	public class InputTableColumn implements Serializable {

		private static final long serialVersionUID = 1184522739002754015L;
		private InputElement element;
		private String label;
		
		public InputTableColumn(InputElement element, String label){
			this.element = element;
			this.label = label;
		}
		
		public String getLabel(){
			return this.label;
		}
		
		public InputElement getElement(){
			return this.element;
		}
		
		public String getItemName() {
			return StringUtils.substringAfter(element.getName(),":");
		}
		
	}

}
