/*
 * Ajax commands for help documents: list, save, update, remove, raw content output and a tree
 * feed. CRUD goes through ISystemHelpDocService and answers either as JSON or through
 * pageForExtForm. doGetHelpDocContent writes a document's content straight into the response.
 * getHelpTree returns one level of the tree per call, marking each node as a leaf unless it has
 * children.
 */
package com.lanlerex.core.mvc.ajax;

import com.pelrodor.container.annonation.Action;
import com.pelrodor.container.annonation.Inject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.CommUtil;
import com.pelrodor.util.StringUtils;
import com.pelrodor.web.ActionContext;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.ajax.AjaxUtil;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.domain.SystemHelpDoc;
import com.lanlerex.core.service.ISystemHelpDocService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Action
public class SystemHelpDocAction extends AbstractPageCmdAction {
	@Inject
	private ISystemHelpDocService service;

	public void setService(ISystemHelpDocService service) {
		this.service = service;
	}

	public Page doIndex(WebForm f, Module m) {
		return doList(f);
	}

	public Page doList(WebForm form) {
		QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
		// An optional id limits the list to children of that parent, and a non-numeric id throws
		// NumberFormatException. Results are ordered by inputTime.
		String id = CommUtil.null2String(form.get("id"));
		if (StringUtils.hasLength(id)) {
			qo.addQuery("parent.id", Long.parseLong(id), "=");
		}
		qo.setOrderBy("inputTime");
		IPageList pageList = service.getSystemHelpDocBy(qo);
		AjaxUtil.convertEntityToJson(pageList);
		form.jsonResult(pageList);
		return Page.JSONPage;
	}

	public Page doRemove(WebForm form) {
		// A missing or non-numeric id makes the Long constructor throw before the service is
		// called.
		Long id = new Long(CommUtil.null2String(form.get("id")));
		service.delSystemHelpDoc(id);
		return pageForExtForm(form);
	}

	public Page doSave(WebForm form) {
		SystemHelpDoc object = (SystemHelpDoc) form.toPo(SystemHelpDoc.class);
		// The document is stored only when no errors are recorded on the action. inputTime is set
		// here at save time, not taken from the form.
		if (!this.hasErrors()) {
			object.setInputTime(new Date());
			service.addSystemHelpDoc(object);
		}
		return pageForExtForm(form);
	}

	public Page doGetHelpDocContent(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		String content = service.getHelpDocContent(id);
		try {
			// The content is written unchanged as GBK-encoded text/html. nullPage means no
			// template is rendered afterwards. On an IOException the trace is only printed and the
			// body may stay empty.
			ActionContext.getContext().getResponse().setCharacterEncoding("gbk");
			ActionContext.getContext().getResponse().setContentType("text/html");
			PrintWriter pw = ActionContext.getContext().getResponse().getWriter();
			pw.println(content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Page.nullPage;
	}

	public Page uploadFile(WebForm form) {
		// Each uploaded file entry is only printed; then the request forwards to the current
		// command.
		Map map = form.getFileElement();
		if (!map.isEmpty()) {
			Iterator iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				System.out.println(object);
			}
		}
		return this.forward(command);
	}

	public Page doUpdate(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		SystemHelpDoc object = service.getSystemHelpDoc(id);
		// toPo copies the submitted fields onto the loaded entity, which is saved only when no
		// errors are recorded.
		form.toPo(object, true);
		if (!this.hasErrors()) {
			service.updateSystemHelpDoc(id, object);
		}
		return pageForExtForm(form);
	}

	public Page getHelpTree(WebForm form) {
		QueryObject query = new QueryObject();
		String id = CommUtil.null2String(form.get("id"));
		if (StringUtils.hasLength(id)) {
			SystemHelpDoc shd = service.getSystemHelpDoc(new Long(id));
			// With an id, the query returns that document's direct children; without one, it
			// returns the top-level documents whose parent is empty. An empty result sets no JSON.
			query.addQuery("obj.parent", shd, "=");
		} else {
			query.addQuery("obj.parent is EMPTY", null);
		}
		IPageList pageList = service.getSystemHelpDocBy(query);
		if (pageList != null && pageList.getResult() != null && pageList.getResult().size() > 0) {
			List<SystemHelpDoc> tempList = pageList.getResult();
			List<Map> list = new ArrayList<Map>();
			for (SystemHelpDoc systemHelpDoc : tempList) {
				list.add(obj2treemap(systemHelpDoc));
			}
			form.jsonResult(list);
		}
		return Page.JSONPage;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> obj2treemap(SystemHelpDoc systemHelpDoc) {
		Map<String, Object> map = systemHelpDoc.toSimpleJSonObject();
		// leaf defaults to true and becomes false only when the document has a non-empty child
		// list. href is added only when a url is set, and menuId only when a menu is linked.
		map.put("leaf", true);
		map.put("text", systemHelpDoc.getTitle());
		map.put("type", systemHelpDoc.getTypes());
		if (StringUtils.hasLength(systemHelpDoc.getUrl())) {
			map.put("href", systemHelpDoc.getUrl());
		}
		if (systemHelpDoc.getMenu() != null) {
			map.put("menuId", systemHelpDoc.getMenu().getId());
		}
		if (systemHelpDoc.getChildren() != null&&!systemHelpDoc.getChildren().isEmpty()) {
			map.put("leaf", false);
		}
		return map;
	}

}
