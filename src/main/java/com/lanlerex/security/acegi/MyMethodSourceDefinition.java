/*
 * Supplies Acegi method-security attributes from method resources held by the security service.
 * For an invoked method, each resource string of the form "Type.method" is tested by isMatch
 * against the method's declaring class and the interfaces it implements directly. Permissions of
 * the matching resource become "ROLE_<id>" attributes, and no match yields null.
 */
package com.lanlerex.security.acegi;

import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Resource;
import com.lanlerex.security.domain.ResourceType;
import com.lanlerex.security.service.ISecurityService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.acegisecurity.ConfigAttributeDefinition;
import org.acegisecurity.ConfigAttributeEditor;
import org.acegisecurity.intercept.method.AbstractMethodDefinitionSource;
import org.springframework.util.Assert;

public class MyMethodSourceDefinition extends AbstractMethodDefinitionSource {
	private ISecurityService securityService;

	public void setSecurityService(ISecurityService securityService) {
		this.securityService = securityService;
	}

	protected Map methodMap = new HashMap();

	/**
	 * 取得方法对应的权限属性
	 */
	protected ConfigAttributeDefinition lookupAttributes(Method method) {
		System.out.println("执行方法拦截："+method);
		Class clszz = method.getDeclaringClass();
		Assert.notNull(method, "lookupAttrubutes in the DBMethodDefinitionSource is null");
		//获取所有方法资源
		List methodStrings = securityService.getAllResources(ResourceType.METHOD);
		if (methodStrings == null) { 
			return null; 
		}
		Permission[] authorities = {};
		// All resources are scanned without stopping, so when several match, the last one's
		// permissions are used.
		for (Iterator iter = methodStrings.iterator(); iter.hasNext();) {
			String methodString = (String) iter.next();
			boolean isMatch = isMatch(clszz, method, methodString);
			if (isMatch) {
				//取得资源对象
				Resource r = securityService.getResource(methodString);
				//取得资源对应的权限
				List<Permission> ps = r.getPermissions();
				authorities = new Permission[ps.size()];
				System.out.println("找到匹配的方法!"+methodString);
				ps.toArray(authorities);
			}
		}

		if (authorities.length > 0) {
			String authStr = "";
			for (Permission p : authorities) {
				authStr += "ROLE_" + p.getId() + ",";
			}
			// Drops the trailing comma, e.g. "ROLE_2,ROLE_5," becomes "ROLE_2,ROLE_5".
			authStr = authStr.substring(0, authStr.length() - 1);
			ConfigAttributeEditor configAttrEditor = new ConfigAttributeEditor();
			configAttrEditor.setAsText(authStr.trim());
			System.out.println(configAttrEditor.getValue());
			return (ConfigAttributeDefinition) configAttrEditor.getValue();
		} else {
			return null;
		}
	}

	public Iterator getConfigAttributeDefinitions() {
		return methodMap.values().iterator();
	}

	/**
	 * 比较两个方法是否相同
	 * 
	 * @param clszz
	 *            对应的类,用于得到类包名
	 * @param mi
	 *            运行的方法
	 * @param methodString
	 *            带包名的方法名
	 * @return 如果成功则返回true否则返回false
	 */
	public static boolean isMatch(Class clszz, Method mi, String methodString) {
		// Starts true. A class-name mismatch clears it, and a directly implemented interface with
		// that name sets it again; superclasses and their interfaces are not checked.
		boolean isMatch = true;
		try {
			// "com.a.IFoo.save*" splits into class "com.a.IFoo" and method pattern "save*". A
			// string with no dot throws in substring and ends as false.
			int lastDotIndex = methodString.lastIndexOf('.');
			String className = methodString.substring(0, lastDotIndex);
			String methodName = methodString.substring(lastDotIndex + 1);
			// 先判断类名是否一致,再检查实现的接口
			if (!clszz.getName().equals(className)) {
				isMatch = false;
			}
			Class[] interfaces = clszz.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				Class inf = interfaces[i];
				if (inf.getName().equals(className)) {
					isMatch = true;
				}
			}
			// The name matches exactly, by prefix before a trailing '*', or by suffix after a
			// leading '*'; "save*" and "*User" both match saveUser.
			if (isMatch) {
				if (!(mi.getName().equals(methodName)
						|| (methodName.endsWith("*") && mi.getName().startsWith(methodName.substring(0, methodName.length() - 1))) || (methodName
						.startsWith("*") && mi.getName().endsWith(methodName.substring(1, methodName.length()))))) {
					isMatch = false;
				}
			}
		} catch (Exception e) {
			isMatch = false;
		}
		return isMatch;
	}
}
