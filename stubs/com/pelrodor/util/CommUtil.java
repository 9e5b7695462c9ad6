/* Stand-in for the absent web framework (see README): small conversions between form values, beans and maps. */
package com.pelrodor.util;

import com.pelrodor.web.WebForm;
import com.pelrodor.web.tools.IPageList;

import java.beans.PropertyDescriptor;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

public class CommUtil {
	public static String null2String(Object s) {
		return s == null ? "" : s.toString().trim();
	}

	public static int null2Int(Object s) {
		try {
			return Integer.parseInt(null2String(s));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Several values as they are; one text split on commas. */
	public static String[] getStringArray(Object s) {
		if (s == null || s instanceof String[])
			return (String[]) s;
		return s.toString().split(",");
	}

	public static Map obj2map(Object obj, String[] fields) {
		return toMap(obj, Arrays.asList(fields), true);
	}

	public static Map obj2mapExcept(Object obj, String[] except) {
		return toMap(obj, Arrays.asList(except), false);
	}

	private static Map toMap(Object obj, List<String> names, boolean only) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(obj);
		if (only) {
			for (String n : names)
				if (bw.isReadableProperty(n))
					map.put(n, bw.getPropertyValue(n));
			return map;
		}
		for (PropertyDescriptor pd : bw.getPropertyDescriptors()) {
			String n = pd.getName();
			if (pd.getReadMethod() != null && !"class".equals(n) && !"hibernateLazyInitializer".equals(n) && !names.contains(n))
				map.put(n, bw.getPropertyValue(n));
		}
		return map;
	}

	/** Copies every readable property of from onto the writable one of the same name of to. */
	public static void shallowCopy(Object from, Object to) {
		BeanUtils.copyProperties(from, to);
	}

	public static String formatDate(String format, Date date) {
		return date == null ? "" : new SimpleDateFormat(format).format(date);
	}

	public static void saveIPageList2WebForm(IPageList pageList, WebForm form) {
		form.addResult("list", pageList.getResult());
		form.addResult("rowCount", pageList.getRowCount());
		form.addResult("pages", pageList.getPages());
		form.addResult("currentPage", pageList.getCurrentPage());
		form.addResult("pageSize", pageList.getPageSize());
	}
}
