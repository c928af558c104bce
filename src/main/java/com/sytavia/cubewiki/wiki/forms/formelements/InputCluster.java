/*
 * Collects titled groups of already rendered content and renders them all through one Velocity
 * template. The engine and template are static, set up once when the class loads, with templates
 * resolved from the classpath. Each render call puts the group list under the key inputgroups in a
 * new context and merges it into a string. If the engine or template fails to load, the stack
 * trace is printed, vTemplate stays null, and render then throws a NullPointerException.
 */
package com.sytavia.cubewiki.wiki.forms.formelements;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class InputCluster implements FormElement {

	private static final long serialVersionUID = -5962715560420398560L;

	private static VelocityEngine ve = new VelocityEngine();
	private static Template vTemplate;
	
	static{
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class",
				ClasspathResourceLoader.class.getName());

		try {
			ve.init();
			vTemplate = ve.getTemplate("/com/sytavia/cubewiki/wiki/forms/formelements/resource/igcontainer.vm");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Velocity reads groups through their getters, e.g. title through getTitle(); as an inner
	 * class, each group holds a reference to its cluster.
	 */
	public class InputGroup implements Serializable{
		
		private static final long serialVersionUID = -1234715560420398560L;
		
		private String title, content;
		private boolean req  = false;
		
		public InputGroup(String title, String content, boolean req){
			this.title=title;
			this.content=content;
			this.req=req;
		}
	
		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}
		
		public boolean isRequired(){
			return req;
		}
	}

	private List<InputGroup> inputgroups;
	
	public InputCluster(){
		this.inputgroups = new ArrayList<InputGroup>();
	}
	
	public void addInputGroup(String title, String content, boolean req){
		this.inputgroups.add(new InputGroup(title,content, req));
	}

	/**
	 * Groups render in the order they were added, since the list is passed as is.
	 */
	@Override
	public String render() throws Exception {
		VelocityContext context = new VelocityContext();
		context.put("inputgroups",inputgroups);
		StringWriter writer = new StringWriter();
		vTemplate.merge(context, writer);
		return writer.toString();
	}
	
	
	
	
}
