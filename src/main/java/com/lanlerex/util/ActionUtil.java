package com.lanlerex.util;

import com.pelrodor.web.WebForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads lists of ids from a form.
 */
public class ActionUtil {
	/**
	 * The ids in the form's "ids" values.
	 */
	public static List<Serializable> processIds(WebForm form) {
		return processIds(form, "ids");
	}

	/**
	 * The ids in the values of name, given several times or as a comma list; never null.
	 */
	public static List<Serializable> processIds(WebForm form, String name) {
		List<Serializable> ids = new ArrayList<Serializable>();
		Object v = form.get(name);
		if (v != null)
			for (String s : v instanceof String[] ? (String[]) v : new String[] { v.toString() })
				for (String id : s.split(","))
					if (id.trim().length() > 0)
						ids.add(Long.valueOf(id.trim()));
		return ids;
	}
}
