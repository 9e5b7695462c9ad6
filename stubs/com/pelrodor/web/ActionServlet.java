/* Stand-in for the absent web framework (see README): the dispatcher on *.ejf. /<module>.ejf?cmd=<command> (easyJWebCommand wins over cmd; no command runs
 * index, else init) builds the form, runs, in one transaction, the permission check (false: 403 and no
 * command), the action's doBefore and the command, then answers its page.
 * A request that answers errors drops the changes it has not yet written (the rejected values bound onto loaded entities);
 * one whose transaction can only roll back (a failed write) rolls it back quietly and keeps the page it answered. */
package com.pelrodor.web;

import com.pelrodor.util.CommUtil;
import com.pelrodor.web.ajax.AjaxUtil;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.core.support.DefaultPermissionCheck;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ActionServlet extends HttpServlet {
	private VelocityEngine velocity;
	private TransactionTemplate transaction;
	private DefaultPermissionCheck check;
	private EntityManagerFactory emf;

	public void init() {
		FrameworkEngine.setContainer(WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext()));
		transaction = new TransactionTemplate((PlatformTransactionManager) FrameworkEngine.getContainer().getBean(PlatformTransactionManager.class));
		check = (DefaultPermissionCheck) FrameworkEngine.getContainer().getBean(DefaultPermissionCheck.class);
		emf = (EntityManagerFactory) FrameworkEngine.getContainer().getBean(EntityManagerFactory.class);
		Properties p = new Properties();
		p.setProperty("resource.loader", "class");
		p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		p.setProperty("input.encoding", "UTF-8");
		p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		velocity = new VelocityEngine();
		velocity.init(p);
	}

	protected void service(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		if (req.getCharacterEncoding() == null)
			req.setCharacterEncoding("UTF-8");
		if (ActionContext.getContext().getRequest() != req)
			ActionContext.bind(req, res);
		String path = req.getServletPath();
		final Module module = FrameworkEngine.findModule(path.substring(0, path.lastIndexOf('.')));
		final WebForm form = module == null ? null : buildForm(req);
		String cmd = CommUtil.null2String(form == null ? null : form.get("easyJWebCommand"));
		cmd = cmd.length() > 0 ? cmd : CommUtil.null2String(form == null ? null : form.get("cmd"));
		if (cmd.length() == 0 && module != null)
			cmd = FrameworkEngine.findCommand(module.getActionObject(), "index") != null ? "index" : "init";
		final Method method = module == null ? null : FrameworkEngine.findCommand(module.getActionObject(), cmd);
		if (method == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ActionContext.getContext().setForm(form);
		ActionContext.getContext().setModule(module);
		final String command = cmd;
		try {
			transaction.execute(status -> {
				try {
					run(module, method, command, form, req, res);
					if (status.isRollbackOnly())
						status.setRollbackOnly();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new Checked(e);
				}
				return null;
			});
		} catch (Checked e) {
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			throw new ServletException(e.getCause());
		}
	}

	private void run(Module module, Method method, String cmd, WebForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		if (check != null && !check.checkPermission(method)) {
			res.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		Object before = FrameworkEngine.before(module.getActionObject(), cmd, form, module);
		render(before instanceof Page ? (Page) before : FrameworkEngine.execute(module.getActionObject(), cmd, form, module), form, req, res);
		if (FrameworkEngine.findValidatorManager().getErrors().hasError())
			EntityManagerFactoryUtils.getTransactionalEntityManager(emf).clear();
	}

	private WebForm buildForm(HttpServletRequest req) throws ServletException {
		WebForm form = new WebForm();
		for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
			form.set(e.getKey(), e.getValue().length == 1 ? e.getValue()[0] : e.getValue());
		if (ServletFileUpload.isMultipartContent(req)) {
			ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
			upload.setHeaderEncoding("UTF-8");
			try {
				for (FileItem item : (List<FileItem>) upload.parseRequest(req)) {
					if (item.isFormField())
						form.set(item.getFieldName(), item.getString("UTF-8"));
					else
						form.getFileElement().put(item.getFieldName(), item);
				}
			} catch (FileUploadException e) {
				throw new ServletException(e);
			} catch (IOException e) {
				throw new ServletException(e);
			}
		}
		return form;
	}

	private void render(Page page, WebForm form, HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (page == null || Page.NULL.equals(page.getType()))
			return;
		Map errors = FrameworkEngine.findValidatorManager().getErrors().getErrors();
		if (Page.JSON.equals(page.getType()) || Page.EXT_FORM.equals(page.getType())) {
			Object data = form.getJsonResult();
			if (Page.EXT_FORM.equals(page.getType())) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("success", errors.isEmpty());
				map.put("errors", errors);
				map.putAll(form.getResult());
				data = map;
			}
			res.setContentType(("html".equals(page.getContentType()) ? "text/html" : "application/json") + ";charset=UTF-8");
			res.getWriter().write(data == null ? "{}" : AjaxUtil.toJson(data));
			return;
		}
		String url = page.getUrl();
		if (url == null)
			return;
		if (url.equals(req.getContextPath() + "/") || url.contains("." + Globals.MAPPING_SUFFIX)) {
			res.sendRedirect(url.startsWith("/") ? url : req.getContextPath() + "/" + url);
			return;
		}
		String name = url.startsWith("classpath:") ? url.substring("classpath:".length()) : "views/" + (url.startsWith("/") ? url.substring(1) : url);
		VelocityContext context = new VelocityContext(new HashMap<String, Object>(form.getResult()));
		context.put("errors", errors);
		context.put("jsonResult", form.getJsonResult());
		context.put("base", req.getContextPath());
		res.setContentType((name.endsWith(".xml") ? "text/xml" : "text/html") + ";charset=UTF-8");
		velocity.getTemplate(name, "UTF-8").merge(context, res.getWriter());
	}

	private static class Checked extends RuntimeException {
		Checked(Exception cause) {
			super(cause);
		}
	}
}
