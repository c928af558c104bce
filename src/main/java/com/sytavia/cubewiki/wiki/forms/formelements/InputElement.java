package com.sytavia.cubewiki.wiki.forms.formelements;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.evITAWeb.EvitaWebException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Basis class for input-based form elements.
 * Provides a name, and some parameters of the element.
 * InputElements can be rendered as Html code
 *
 */
public abstract class InputElement implements FormElement, Cloneable {

	private static final long serialVersionUID = 8406125955716353517L;

	/** Prefix ot the field name in the wiki-form */
	private static final String NAMEPREFIX="wf_";
	
	/**
	 * The name of the element
	 */
	protected String name;
	
	/**
	 * Stores the parameters
	 */
	private Map<String,String> parameter;
	
	/**
	 * Creates a new input-element
	 */
	public InputElement(){
		// Every element starts with an empty map, so getParameter(key) returns null for unknown
		// keys.
		this.setParameter(new HashMap<String, String>());
	}
	
	@Override
	public final String render() throws Exception {
		// Renders with no item, so no item value is used as the default.
		return render(null);
	}

	/**
	 * Renders the Item as input-element
	 * @param i item used to extract the default value. Can be <tt>null</tt>
	 * @return generated input-element as html-code. The default attribute
	 * 			has the values of the item i
	 * @throws Exception
	 */
	public abstract String render(Item i) throws Exception;
	
	/**
	 * Returns the name to be sent to the webserver
	 * @return the field name in the wiki-form
	 */
	public String webName(){
		// The prefix keeps field names apart from other HTML names. A name "age" is sent as
		// "wf_age".
		return NAMEPREFIX+name;
	}

	/**
	 * Set the <b>internal</b> name of this element. The internal name differs to the
	 * name set in the server, because prefixes are added to prevent possible
	 * clashes with html-elements.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the <i>internal</i> name of this input-element
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Add a parameter to the input-element. The value must match the corresponding value
	 * of the InputItem
	 * @param key
	 * @param value
	 */
	public void addParameter(String key, String value){
		// Adding an existing key overwrites its value.
		this.getParameter().put(key, value);
	}
	
	/**
	 * Removes the Key and the associated value from the parameter map.
	 * If the key is not present, nothing happens.
	 * @param key
	 */
	public void removeParameter(String key){
		this.getParameter().remove(key);
	}
	
	/**
	 * Returns the set of the parameter keys
	 * @return
	 */
	public Set<String> getParameterKeys(){
		// This is a read-only view backed by the map. Later changes to the parameters show up in
		// it, but callers cannot remove keys through it.
		return Collections.unmodifiableSet(getParameter().keySet());
	}
	
	/**
	 * Returns the Value for this parameter or <tt>null</tt>
	 * @param key
	 * @return
	 */
	public String getParameter(String key){
		return this.parameter.get(key);
	}
	
	/**
	 * Creates a validator, valiating the DataItems through the validation 
	 * behaviour of this InputItem.
	 * @return
	 */
	public abstract ItemValidator createValidator();

	/**
	 * Returns a copy of this input-element with its own parameter map
	 * @return copy with a separate parameter map
	 * @throws EvitaWebException
	 */
	public Object createCopy() throws EvitaWebException {
		InputElement result;
		try {
			// The clone is shallow: name and any fields of a subclass are shared with the
			// original. Only the parameter map is replaced below, so parameter changes on the copy
			// do not reach the original.
			result = (InputElement)super.clone();
		} catch (CloneNotSupportedException e) {
			// Not expected, because this class implements Cloneable and so Object.clone succeeds
			// for every subclass.
			throw new EvitaWebException(e);
		}
		
		result.setParameter(new HashMap<String, String>(getParameter()));
		return result;
	}

	protected Map<String,String> getParameter() {
		return parameter;
	}

	protected void setParameter(Map<String,String> parameter) {
		this.parameter = parameter;
	}
	
}
