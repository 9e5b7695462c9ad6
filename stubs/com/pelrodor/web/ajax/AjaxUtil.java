/* Stand-in for the absent web framework (see README): JSON for the browser. Maps, lists and arrays as such, IJsonObject by its toJSonObject(), a page list
 * as {result, rowCount, pages, currentPage, pageSize}, any other bean by its simple properties only. */
package com.pelrodor.web.ajax;

import com.pelrodor.util.CommUtil;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ObjectUtils;

public class AjaxUtil {
	/** Each entity of the page that is an IJsonObject becomes its JSON form. */
	public static void convertEntityToJson(IPageList pageList) {
		List list = pageList.getResult();
		if (list != null)
			for (int i = 0; i < list.size(); i++)
				if (list.get(i) instanceof IJsonObject)
					list.set(i, ((IJsonObject) list.get(i)).toJSonObject());
	}

	public static String toJson(Object obj) {
		StringBuilder sb = new StringBuilder();
		write(sb, obj);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o instanceof IJsonObject) {
			Object json = ((IJsonObject) o).toJSonObject();
			o = json instanceof IJsonObject ? CommUtil.obj2map(json, simpleProperties(json)) : json;
		}
		if (o == null || o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Date) {
			string(sb, CommUtil.formatDate("yyyy-MM-dd HH:mm:ss", (Date) o));
		} else if (o instanceof Enum) {
			string(sb, ((Enum) o).name());
		} else if (o instanceof CharSequence || o instanceof Character) {
			string(sb, o.toString());
		} else if (o instanceof Map) {
			sb.append('{');
			for (Object e : ((Map) o).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(',');
				string(sb, String.valueOf(((Map.Entry) e).getKey()));
				sb.append(':');
				write(sb, ((Map.Entry) e).getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection || o.getClass().isArray()) {
			sb.append('[');
			for (Object e : o instanceof Collection ? ((Collection) o).toArray() : ObjectUtils.toObjectArray(o)) {
				if (sb.charAt(sb.length() - 1) != '[')
					sb.append(',');
				write(sb, e);
			}
			sb.append(']');
		} else if (o instanceof IPageList) {
			write(sb, CommUtil.obj2map(o, new String[] { "result", "rowCount", "pages", "currentPage", "pageSize" }));
		} else {
			write(sb, CommUtil.obj2map(o, simpleProperties(o)));
		}
	}

	private static String[] simpleProperties(Object bean) {
		List<String> names = new ArrayList<String>();
		for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(bean.getClass()))
			if (pd.getReadMethod() != null && FrameworkEngine.isSimple(pd.getPropertyType()))
				names.add(pd.getName());
		return names.toArray(new String[0]);
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c == '<' || c == '>')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
