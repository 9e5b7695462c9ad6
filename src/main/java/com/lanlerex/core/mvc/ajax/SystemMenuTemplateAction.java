/*
 * Serves menu templates as Ajax actions. It lists templates as paged JSON or as a flat tree
 * ordered by sequence. It can create a template either from the system menu or from form fields,
 * optionally copying another template's content into the new one. It also views, updates and
 * removes templates, and imports or exports them as a spreadsheet. Every action goes through the
 * injected ISystemMenuTemplateService.
 */
package com.lanlerex.core.mvc.ajax;

import com.pelrodor.container.annonation.Action;
import com.pelrodor.container.annonation.Inject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.ajax.AjaxUtil;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.domain.SystemMenuTemplate;
import com.lanlerex.core.service.ExcelReport;
import com.lanlerex.core.service.ISystemMenuTemplateItemService;
import com.lanlerex.core.service.ISystemMenuTemplateService;
import com.lanlerex.core.service.SingleTransactionTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

@Action
public class SystemMenuTemplateAction extends AbstractPageCmdAction {
	@Inject
	private ISystemMenuTemplateService service;
	@Inject
	private ISystemMenuTemplateItemService itemService;
	
	public void setItemService(ISystemMenuTemplateItemService itemService) {
		this.itemService = itemService;
	}

	public void setService(ISystemMenuTemplateService service) {
		this.service = service;
	}

	public Page doIndex(WebForm f, Module m) {
		return forward("list");
	}

	public Page doList(WebForm form) {
		QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
		IPageList pageList = service.getSystemMenuTemplateBy(qo);
		AjaxUtil.convertEntityToJson(pageList);
		form.jsonResult(pageList);
		return Page.JSONPage;
	}

	public Page doRemove(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		service.delSystemMenuTemplate(id);
		
		return pageForExtForm(form);
	}
	
	/**
	 * The service builds the template from the bound form values. The result is set as the form's
	 * JSON result, yet the Ext-form page is what is returned.
	 */
	public Page doCreateBySystemMenu(WebForm form) {
		SystemMenuTemplate object = (SystemMenuTemplate) form.toPo(SystemMenuTemplate.class);
		SystemMenuTemplate template = service.createBySystemMenu(object);
		form.jsonResult(template);
		return pageForExtForm(form);
	}

	public Page doSave(WebForm form) {
		String createBySystem = CommUtil.null2String(form.get("createBySystem"));
		// createBySystem="true" makes save delegate entirely to the system-menu path, skipping the
		// plain add and any copy.
		if("true".equals(createBySystem)){
			return doCreateBySystemMenu(form);
		}
		final SystemMenuTemplate object = (SystemMenuTemplate) form.toPo(SystemMenuTemplate.class);
		if (!hasErrors()) {
			String sourceId = CommUtil.null2String(form.get("sourceId"));
			// The add is wrapped in a SingleTransactionTask, and object is final so the anonymous
			// class can capture it. The copy below runs only after run() returns, outside that
			// task, against the object that was just added.
			new SingleTransactionTask() {
				@Override
				public void execute() {
					service.addSystemMenuTemplate(object);
				}
			}.run();

			// A non-empty sourceId loads that template and copies it into the new one. A
			// non-numeric id throws NumberFormatException.
			if(!"".equals(sourceId)){
				SystemMenuTemplate source = service.getSystemMenuTemplate(new Long(sourceId));
				service.copy(source, object);
			}
		}
		return pageForExtForm(form);
	}

	public Page doLoadTree(WebForm form) {
		QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
		qo.setOrderBy("sequence");
		qo.setOrderType("asc");
		
		List ret = service.getSystemMenuTemplateBy(qo).getResult();
		// Each template becomes a leaf node with its id and title. A null result leaves the JSON
		// result unset.
		if (ret != null) {
			List tree = new ArrayList();
			for (Object o : ret) {
				SystemMenuTemplate type = (SystemMenuTemplate) o;
				Map m = new HashMap();
				m.put("id", type.getId());
				m.put("text", type.getTitle());
				m.put("leaf", true);
				tree.add(m);
			}
			form.jsonResult(tree);
			return Page.JSONPage;
		}
		return Page.JSONPage;

	}

	public Page doView(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		SystemMenuTemplate object = service.getSystemMenuTemplate(id);
		form.jsonResult(object);
		return Page.JSONPage;
	}

	public Page doUpdate(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		SystemMenuTemplate object = service.getSystemMenuTemplate(id);
		// The existing template is overlaid with form fields, and the id is passed along with the
		// object to the service.
		form.toPo(object, true);
		if (!hasErrors()) {
			service.updateSystemMenuTemplate(id,object);
		}
		return pageForExtForm(form);
	}

	public Page doImport(WebForm form) throws Exception {
		FileItem item = (FileItem) form.getFileElement().get("file");
		service.doImport(item.getInputStream(), 0);
		Page page = pageForExtForm(form);
		page.setContentType("html");
		return page;
	}

	public Page doExport(WebForm form) throws Exception {
		QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
		// A page size of -1 exports the whole result. The four labels and fields are paired by
		// index.
		qo.setPageSize(-1);

		String[] lables = new String[] { "模块名称", "简介", "状态", "排序" };
		String[] fields = new String[] { "title", "intro", "status", "sequence" };

		IPageList pageList = service.getSystemMenuTemplateBy(qo);
		ExcelReport report = new ExcelReport("系统菜单模板", lables, fields,
				pageList.getResult());
		report.export();

		return Page.nullPage;
	}
}
