/* Stand-in for the absent web framework (see README): a module: the path /<name> (served as /<name>.ejf), its action bean and its pages. */
package com.pelrodor.web;

public class Module {
	private final String path;
	private final String action;
	private final Object actionObject;

	public Module(String path, String action, Object actionObject) {
		this.path = path;
		this.action = action;
		this.actionObject = actionObject;
	}

	public String getPath() {
		return path;
	}

	/** The action's class name as the wiring writes it. */
	public String getAction() {
		return action;
	}

	public Object getActionObject() {
		return actionObject;
	}

	/** The module's page of that name: the view views<path>/<name>.html, when there is one. */
	public Page findPage(String name) {
		String url = path.substring(1) + "/" + name + ".html";
		if (Module.class.getClassLoader().getResource("views/" + url) == null)
			return null;
		return new Page(name, url);
	}
}
