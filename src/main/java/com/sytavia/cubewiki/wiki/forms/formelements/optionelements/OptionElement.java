package com.sytavia.cubewiki.wiki.forms.formelements.optionelements;

import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;
import com.sytavia.evITAWeb.EvitaWebException;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Superklasse fuer {@link RadioButtonList}, {@link CheckBoxList} und {@link ListBox}
 * 
 */
public abstract class OptionElement extends InputElement {
	
	private static final long serialVersionUID = -3261512913294501496L;
	
	/**
	 * Liste der Optionen
	 */
	private List<OptionTuple> options;
	
	/**
	 * Der Konstruktor.
	 */
	public OptionElement() {
		// Starts every element with an empty, mutable list so addOption never meets null.
		this.setOptions(new ArrayList<OptionTuple>());
	}
	
	/**
	 * Fuegt dem Element eine Option mit den angegebenen Werten zu.
	 * 
	 * @param value - der Wert
	 * @param label - die Anzeige
	 */
	public void addOption(String value, String label) {
		// Options render in the order they were added; duplicate values are kept.
		getOptions().add(new OptionTuple(value, label));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sytavia.cubewiki.wiki.forms.formelements.InputElement#createCopy()
	 */
	@Override
	public Object createCopy() throws EvitaWebException {
		OptionElement element = (OptionElement) super.createCopy();
		// Gives the copy its own list so adding options to one does not change the other; the
		// OptionTuple objects themselves are shared.
		element.setOptions(new ArrayList<OptionTuple>(getOptions()));
		return element;
	}
	
	/**
	 * Ermittelt alle zur Verfuegung stehenden Optionen
	 * 
	 * @return Liste aller Values
	 */
	public Collection<String> getOptionValues() {
		// A read-only view, not a snapshot: it follows later changes to the options, and add or
		// set throw UnsupportedOperationException.
		return new AbstractList<String>() {
	
			@Override
			public String get(int index) {
				return getOptions().get(index).value;
			}
	
			@Override
			public int size() {
				return getOptions().size();
			}
		};
	}

	/**
	 * Getter for options
	 * @return Die Optionen
	 */
	protected List<OptionTuple> getOptions() {
		return options;
	}

	/**
	 * Setter for options
	 * @param options - die Optionen
	 */
	private void setOptions(List<OptionTuple> options) {
		this.options = options;
	}

	/**
	 * 
	 * Speichert fuer eine Option den label (Anzeige) und den value (Wert)
	 * 
	 */
	protected class OptionTuple implements Serializable {

		private static final long serialVersionUID = 27287438351721912L;
		
		private String value;
		private String label;
		
		/**
		 * Der Konstruktor.
		 * 
		 * @param value - der Wert
		 * @param label - die Anzeige
		 */
		public OptionTuple(String value, String label) {
			this.value = value;
			this.label = label;
		}

		/**
		 * Getter for label
		 * @return Die Anzeige
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * Getter for value
		 * @return Der Wert
		 */
		public String getValue() {
			return value;
		}
		
	}
	
}
