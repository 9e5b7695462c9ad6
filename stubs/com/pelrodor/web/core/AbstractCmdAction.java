/* Stand-in for the absent web framework (see README): base of the actions: command methods doXxx(WebForm[, Module]) and the request's errors. */
package com.pelrodor.web.core;

import com.pelrodor.web.Module;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.validate.ValidateType;

public abstract class AbstractCmdAction {
	/** The command being run. */
	protected String command;

	/** Runs before every command; a Page returned here is answered instead of the command. */
	public Object doBefore(WebForm form, Module module) {
		return null;
	}

	protected void addError(String name, String msg) {
		FrameworkEngine.findValidatorManager().addCustomError(name, msg, ValidateType.Action);
	}

	protected boolean hasErrors() {
		return FrameworkEngine.findValidatorManager().getErrors().hasError();
	}
}
