/* Stand-in for the absent web framework (see README): a link that a generator rewrites; only its type is used here. */
package com.pelrodor.web.tools;

public class AutoChangeLink {
}
