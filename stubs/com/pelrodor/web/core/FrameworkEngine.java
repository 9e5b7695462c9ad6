/* Stand-in for the absent web framework (see README): the container, the modules, form binding with validation, and running commands. */
package com.pelrodor.web.core;

import com.pelrodor.container.Container;
import com.pelrodor.container.annonation.FormPO;
import com.pelrodor.container.annonation.MultiPOLoad;
import com.pelrodor.container.annonation.POLoad;
import com.pelrodor.container.annonation.Validator;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.ActionContext;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.validate.ValidateType;
import com.pelrodor.web.validate.ValidatorManager;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class FrameworkEngine {
	private static final Pattern MAX = Pattern.compile(";max:(\\d+);");
	private static final Map<String, Module> modules = new ConcurrentHashMap<String, Module>();
	private static Container container;
	private static EntityManager em;

	public static void setContainer(ApplicationContext context) {
		container = new Container(context);
		modules.clear();
		em = SharedEntityManagerCreator.createSharedEntityManager((EntityManagerFactory) container.getBean(EntityManagerFactory.class));
	}

	public static Container getContainer() {
		return container;
	}

	/** The module of a path such as "/role": the bean of that name. */
	public static Module findModule(String path) {
		Module m = modules.get(path);
		Object action = m == null ? container.getBean(path) : null;
		if (action != null) {
			m = new Module(path, container.getBeanClassName(path), action);
			modules.put(path, m);
		}
		return m;
	}

	public static ValidatorManager findValidatorManager() {
		return ActionContext.getContext().getValidatorManager();
	}

	/** The command method: do<Cmd> or <cmd>, taking (WebForm, Module) or (WebForm). */
	public static Method findCommand(Object action, String cmd) {
		Class c = ClassUtils.getUserClass(action);
		for (String name : new String[] { "do" + Character.toUpperCase(cmd.charAt(0)) + cmd.substring(1), cmd })
			for (Class[] args : new Class[][] { { WebForm.class, Module.class }, { WebForm.class } })
				try {
					return c.getMethod(name, args);
				} catch (NoSuchMethodException e) {
				}
		return null;
	}

	/** Sets the running command and calls the action's doBefore. */
	public static Object before(Object action, String cmd, WebForm form, Module module) {
		if (!(action instanceof AbstractCmdAction))
			return null;
		((AbstractCmdAction) action).command = cmd;
		return ((AbstractCmdAction) action).doBefore(form, module);
	}

	/** Runs a command; one that answers no page answers the module's page named after it. */
	public static Page execute(Object action, String cmd, WebForm form, Module module) throws Exception {
		Method method = findCommand(action, cmd);
		if (method == null)
			return null;
		Object ret;
		try {
			ret = method.getParameterCount() == 2 ? method.invoke(action, form, module) : method.invoke(action, form);
		} catch (InvocationTargetException e) {
			throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : new IllegalStateException(e.getTargetException());
		}
		return ret instanceof Page ? (Page) ret : module.findPage(cmd);
	}

	/** A type bound from text and written to JSON as a value. */
	public static boolean isSimple(Class c) {
		return ClassUtils.isPrimitiveOrWrapper(c) || c == String.class || Number.class.isAssignableFrom(c) || Date.class.isAssignableFrom(c) || c.isEnum();
	}

	/**
	 * Binds map's values onto obj's simple properties (converting the text), loads @POLoad entities and
	 * @MultiPOLoad lists from ids, skips the @FormPO disInject names, then checks the @Field rules. With
	 * ignoreBlank a blank value leaves the property as it is; with strict a value that does not convert is an
	 * error, else it is skipped.
	 */
	public static void form2Obj(Map map, Object obj, boolean ignoreBlank, boolean strict) {
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(obj);
		bw.registerCustomEditor(Date.class, new CustomDateEditor(new SimpleDateFormat("yyyy-MM-dd"), true));
		FormPO po = AnnotationUtils.findAnnotation(obj.getClass(), FormPO.class);
		List<String> disInject = po == null ? Collections.<String> emptyList() : Arrays.asList(po.disInject().split(","));
		for (PropertyDescriptor pd : bw.getPropertyDescriptors()) {
			String name = pd.getName();
			Field f = ReflectionUtils.findField(obj.getClass(), name);
			POLoad load = f == null ? null : f.getAnnotation(POLoad.class);
			MultiPOLoad multi = f == null ? null : f.getAnnotation(MultiPOLoad.class);
			String key = load != null && load.name().length() > 0 ? load.name() : multi != null && multi.name().length() > 0 ? multi.name() : name;
			if (pd.getWriteMethod() == null || disInject.contains(name) || !map.containsKey(key) || (load == null && multi == null && !isSimple(pd.getPropertyType())))
				continue;
			Object v = map.get(key);
			String s = v instanceof String[] ? (((String[]) v).length > 0 ? ((String[]) v)[0] : null) : v == null ? null : v.toString();
			boolean blank = s == null || s.trim().length() == 0;
			if (blank && ignoreBlank)
				continue;
			try {
				if (multi != null) {
					List list = new ArrayList();
					for (String id : blank ? new String[0] : CommUtil.getStringArray(v)) {
						Object e = id.trim().length() > 0 ? em.find(multi.targetClz(), Long.valueOf(id.trim())) : null;
						if (e != null)
							list.add(e);
					}
					bw.setPropertyValue(name, list);
				} else if (load != null) {
					bw.setPropertyValue(name, blank ? null : em.find(pd.getPropertyType(), Long.valueOf(s.trim())));
				} else if (!blank || pd.getPropertyType() == String.class || !pd.getPropertyType().isPrimitive()) {
					bw.setPropertyValue(name, blank && pd.getPropertyType() != String.class ? null : s);
				}
			} catch (RuntimeException e) {
				if (strict)
					findValidatorManager().addCustomError(name, label(f, name) + "格式不正确", ValidateType.Field);
			}
		}
		validate(obj.getClass(), bw);
	}

	private static String label(Field f, String name) {
		com.pelrodor.container.annonation.Field a = f == null ? null : f.getAnnotation(com.pelrodor.container.annonation.Field.class);
		return a != null && a.name().length() > 0 ? a.name() : name;
	}

	private static void validate(Class c, BeanWrapper bw) {
		for (; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				com.pelrodor.container.annonation.Field a = f.getAnnotation(com.pelrodor.container.annonation.Field.class);
				if (a == null)
					continue;
				Validator v = a.validator();
				String rules = ";" + v.value() + ";", name = f.getName();
				Object value = bw.getPropertyValue(name);
				if (value instanceof String) {
					String s = rules.contains(";trim;") ? ((String) value).trim() : (String) value;
					value = rules.contains(";blank;") && s.trim().length() == 0 ? null : s;
					bw.setPropertyValue(name, value);
				}
				Matcher m = MAX.matcher(rules);
				if (v.required() && (value == null || "".equals(value)))
					findValidatorManager().addCustomError(name, label(f, name) + "不能为空", ValidateType.Field);
				else if (m.find() && value != null && value.toString().length() > Integer.parseInt(m.group(1)))
					findValidatorManager().addCustomError(name, label(f, name) + "长度不能超过" + m.group(1), ValidateType.Field);
			}
	}
}
