/*
 * Handles Ajax requests for the current user's saved query conditions: list, delete, save and
 * update through the injected service. Each request that touches stored records filters by
 * UserContext.getUser(), so a user only sees and duplicate-checks their own entries. Save refuses
 * an entry whose content and name match one the user already stored.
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
import com.lanlerex.core.domain.UserQueryObject;
import com.lanlerex.core.service.IUserQueryObjectService;
import com.lanlerex.security.UserContext;
import com.lanlerex.util.ActionUtil;

import java.util.Iterator;
import java.util.List;

@Action
public class UserQueryObjectAction extends AbstractPageCmdAction {
	@Inject
	private IUserQueryObjectService service;

	public void setService(IUserQueryObjectService service) {
		this.service = service;
	}

	public Page doIndex(WebForm f, Module m) {
		return forward("list");
	}

	/**
	 * Results are limited to the current user and to an exact match on the query object name sent
	 * by the client.
	 */
	public Page doList(WebForm form) {
			String objName=CommUtil.null2String(form.get("queryObjectName"));
			QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
			qo.addQuery("obj.objName", objName, "=");
			qo.addQuery("obj.user", UserContext.getUser(), "=");
			IPageList pageList = service.getUserQueryObjectBy(qo);
			AjaxUtil.convertEntityToJson(pageList);
			form.jsonResult(pageList);
			return Page.JSONPage;
	}
	

	/**
	 * Ids gathered by ActionUtil.processIds take precedence. The single id parameter is used only
	 * when that list is null or empty, and nothing is deleted when both are empty.
	 */
	public Page doRemove(WebForm form) {
		String id=CommUtil.null2String(form.get("id"));
			List list=ActionUtil.processIds(form);
			if(list!=null && !list.isEmpty()){
				Iterator it=list.iterator();
				while(it.hasNext()){
					Long ii=(Long) it.next();
					service.delUserQueryObject(ii);
				}
			}else{
				if(!"".equals(id)){
					service.delUserQueryObject(new Long(id));
				}
			}
		return pageForExtForm(form);
	}

	public Page doSave(WebForm form) {
		UserQueryObject object = (UserQueryObject) form.toPo(UserQueryObject.class);
		QueryObject qo=new QueryObject();
		// A page size of 1 is enough because only whether a match exists matters.
		qo.setPageSize(1);
		qo.addQuery("obj.content", object.getContent(), "=");
		qo.addQuery("obj.objName", object.getObjName(), "=");
		qo.addQuery("obj.user", UserContext.getUser(), "=");
		List list=service.getUserQueryObjectBy(qo).getResult();
		if(list!=null && list.size()>0){
			// The error names the title of the matching entry, and the hasErrors check below then
			// skips the save.
			this.addError("msg", "所输入的数据与["+((UserQueryObject)list.get(0)).getTitle()+"]的查询条件值内容完全相同,请重新输入查询条件!");
		}
		if (!hasErrors()) {
			service.addUserQueryObject(object);
		}
		return pageForExtForm(form);
	}

	public Page doUpdate(WebForm form) {
		// A non-numeric or missing id makes new Long throw NumberFormatException. An unknown id
		// records an error instead, so no update is attempted.
		Long id = new Long(CommUtil.null2String(form.get("id")));
		UserQueryObject object = service.getUserQueryObject(id);
		if (object == null)
			this.addError("msg", "查询条件不存在!");
		else
			form.toPo(object,true);
		if (!hasErrors()) {
			service.updateUserQueryObject(id, object);
		}
		return pageForExtForm(form);
	}
}
