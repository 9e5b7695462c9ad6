/* Stand-in for the absent web framework (see README): the beans of the Spring context, looked up by type. */
package com.pelrodor.container;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

public class Container {
	private final ApplicationContext context;

	public Container(ApplicationContext context) {
		this.context = context;
	}

	/** The bean of that type, null when there is none. */
	public Object getBean(Class type) {
		List beans = getBeans(type);
		return beans.isEmpty() ? null : beans.get(0);
	}

	public List getBeans(Class type) {
		return new ArrayList(context.getBeansOfType(type).values());
	}

	public Object getBean(String name) {
		return context.containsBean(name) ? context.getBean(name) : null;
	}

	/** The bean's class name as the wiring writes it. */
	public String getBeanClassName(String name) {
		return ((ConfigurableApplicationContext) context).getBeanFactory().getBeanDefinition(name).getBeanClassName();
	}
}
