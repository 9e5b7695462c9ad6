/* Stand-in for the absent web framework (see README): a request's values (text and uploaded files) and what the command answers. */
package com.pelrodor.web;

import com.pelrodor.util.CommUtil;
import com.pelrodor.web.core.FrameworkEngine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;

public class WebForm {
	private final Map textElement = new HashMap();
	private final Map fileElement = new HashMap();
	private final Map<String, Object> result = new LinkedHashMap<String, Object>();
	private Object jsonResult;

	/** A value: a String, or a String[] when the parameter came several times. */
	public Object get(String name) {
		return textElement.get(name);
	}

	public void set(String name, Object value) {
		textElement.put(name, value);
	}

	public Map getTextElement() {
		return textElement;
	}

	/** Uploaded files (FileItem) by field name. */
	public Map getFileElement() {
		return fileElement;
	}

	public void addResult(String name, Object value) {
		result.put(name, value);
	}

	/** Adds every readable property of obj as a result. */
	public void addPo(Object obj) {
		result.putAll(CommUtil.obj2mapExcept(obj, new String[0]));
	}

	public Map<String, Object> getResult() {
		return result;
	}

	public void jsonResult(Object obj) {
		this.jsonResult = obj;
	}

	public Object getJsonResult() {
		return jsonResult;
	}

	public Object toPo(Class clz) {
		return toPo(BeanUtils.instantiateClass(clz));
	}

	public Object toPo(Object obj) {
		return toPo(obj, false);
	}

	public Object toPo(Object obj, boolean ignoreBlank) {
		return toPo(obj, ignoreBlank, false);
	}

	/** Binds the text values onto obj, see FrameworkEngine.form2Obj. */
	public Object toPo(Object obj, boolean ignoreBlank, boolean strict) {
		FrameworkEngine.form2Obj(textElement, obj, ignoreBlank, strict);
		return obj;
	}
}
