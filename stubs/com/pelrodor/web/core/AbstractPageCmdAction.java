/* Stand-in for the absent web framework (see README): an action with pages: the module's views, redirects to commands and form answers. */
package com.pelrodor.web.core;

import com.pelrodor.web.ActionContext;
import com.pelrodor.web.Globals;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;

import java.util.UUID;

public abstract class AbstractPageCmdAction extends AbstractCmdAction {
	/** The module's page of that name. */
	protected Page page(String name) {
		return ActionContext.getContext().getModule().findPage(name);
	}

	/** A JSON answer {success, errors, ...the form's results}. */
	protected Page pageForExtForm(WebForm form) {
		return new Page("extForm", null, Page.EXT_FORM);
	}

	/** A redirect to a command of this module. */
	protected Page go(String cmd) {
		return new Page(cmd, ActionContext.getContext().getModule().getPath().substring(1) + "." + Globals.MAPPING_SUFFIX + "?cmd=" + cmd);
	}

	/** The module's page of that name, else the command of that name, run now. */
	protected Page forward(String name) {
		ActionContext c = ActionContext.getContext();
		Page page = c.getModule().findPage(name);
		try {
			doBefore(c.getForm(), c.getModule());
			return page != null ? page : FrameworkEngine.execute(this, name, c.getForm(), c.getModule());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keeps a new token in the session and in the form's results as "token". */
	protected void saveToken() {
		String token = UUID.randomUUID().toString();
		ActionContext.getContext().getSession().setAttribute(Globals.TOKEN, token);
		ActionContext.getContext().getForm().addResult("token", token);
	}
}
