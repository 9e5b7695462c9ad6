/*
 * Lifecycle contract with begin and stop, plus processing or removing an AutoChangeLink.
 */
package com.lanlerex.core.service;

import com.pelrodor.web.tools.AutoChangeLink;

public interface HtmlGenerator {
	public void begin();
	public void stop();
	public void process(AutoChangeLink changeURL);
	public void remove(AutoChangeLink changeURL);
}
