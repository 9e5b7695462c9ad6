/* Stand-in for the absent web framework (see README): an object that gives its own JSON form (a map, list or plain bean). */
package com.pelrodor.web.ajax;

public interface IJsonObject {
	Object toJSonObject();
}
