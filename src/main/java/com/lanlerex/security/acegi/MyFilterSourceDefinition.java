/*
 * Maps a web request to the Acegi attributes that guard it, built as "ROLE_<permission id>" from
 * URL resources held by the security service. The request URL is first rewritten so that a command
 * given as a form parameter also appears in its query. It is then tested against the URL resources
 * in descending sorted order, and the first match wins. A resource also matches if swapping the
 * two command parameter names makes it match. Matching is exact, by Ant path or by Perl5 regex,
 * depending on useAntPath.
 */
package com.lanlerex.security.acegi;

import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Resource;
import com.lanlerex.security.domain.ResourceType;
import com.lanlerex.security.service.ISecurityService;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletRequest;

import org.acegisecurity.ConfigAttributeDefinition;
import org.acegisecurity.ConfigAttributeEditor;
import org.acegisecurity.intercept.web.AbstractFilterInvocationDefinitionSource;
import org.acegisecurity.intercept.web.FilterInvocation;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 这个类的用途是从URL地址得到权限资源.
 */
public class MyFilterSourceDefinition extends AbstractFilterInvocationDefinitionSource {

	private ISecurityService securityService;

	public ConfigAttributeDefinition getAttributes(Object object) throws IllegalArgumentException {
		// Anything other than a FilterInvocation is rejected before the cast.
		if ((object == null) || !this.supports(object.getClass())) { throw new IllegalArgumentException("Object must be a FilterInvocation"); }
		// 过滤器对象
		FilterInvocation fi = (FilterInvocation) object;
		//处理cmd参数重复
		String url = parseCommandUrl(fi);
		//返回权限字符
		return this.lookupAttributes(url);
	}
	
	/**
	 * 修改了cmd参数可能造成的重复的问题得到权限
	 * @param fi
	 * @return
	 */
	public String parseCommandUrl(FilterInvocation fi){
		String url = fi.getRequestUrl();
		ServletRequest request = fi.getRequest();
		// realCmd records which parameter name supplied the value, preferring easyJWebCommand when
		// both are present.
		String realCmd = CMD;
		String command = request.getParameter(CMD);
		if(command==null){
			command = request.getParameter("cmd");
			realCmd = "cmd";
		}
		// Only applies when neither name appears anywhere in the URL. E.g. "/a.ejf?x=1" with form
		// field cmd=list becomes "/a.ejf?cmd=list&x=1", and "/a.ejf" becomes "/a.ejf?cmd=list".
		if (url.indexOf(CMD)<0 && url.indexOf("cmd")<0 && command != null){
			//尝试解决url和命令参数同名混乱问题,
			int d = url.indexOf('?');
			if(d>0){
				url = url.substring(0, d + 1)+realCmd+"="+command+"&"+url.substring(d + 1);
			}else{
				url = url+"?"+realCmd+"="+command;
			}
		}
		return url;
	}

	public boolean supports(Class clazz) {
		return FilterInvocation.class.isAssignableFrom(clazz);
	}

	public void setSecurityService(ISecurityService securityService) {
		this.securityService = securityService;
	}

	private boolean convertUrlToLowercaseBeforeComparison = false;
	private boolean useAntPath = false;

	public boolean isConvertUrlToLowercaseBeforeComparison() {
		return convertUrlToLowercaseBeforeComparison;
	}

	public void setConvertUrlToLowercaseBeforeComparison(boolean convertUrlToLowercaseBeforeComparison) {
		this.convertUrlToLowercaseBeforeComparison = convertUrlToLowercaseBeforeComparison;
	}

	public void setUseAntPath(boolean useAntPath) {
		this.useAntPath = useAntPath;
	}

	/**
	 * 给出url,返回对应的权限属性
	 * @param url
	 * @return
	 */
	public ConfigAttributeDefinition lookupAttributes(String url) {
		if (isUseAntPath()) {
			// Ant patterns see only the path. The cut is made at the first '?'.
			int firstQuestionMarkIndex = url.indexOf("?");
			if (firstQuestionMarkIndex != -1) {
				url = url.substring(0, firstQuestionMarkIndex);
			}
		}
		List urls = securityService.getAllResources(ResourceType.URL);
		// With no URL resources the request gets no attributes.
		if (urls == null) { return null; }
		//将urls降序排列，以保证url匹配的时候匹配到的是最具体的那个url地址。 
		java.util.Collections.sort(urls);
		// E.g. "/a/b.*" sorts ahead of "/a/.*", so it is tried first.
		java.util.Collections.reverse(urls);
		// Only the request URL is lowercased; resource strings are compared as stored.
		if (this.convertUrlToLowercaseBeforeComparison) {
			url = url.toLowerCase();
		}
		Permission[] authorities = {};
		//过滤器,任务是查找当前url删去?参数和参数同名CMD对于的参数可能的另外一个名字是否有匹配的权限
		//如easyJWebCommand和cmd的对换,得到结果后保存为副本,用于权限匹配
		for (int i=0; i<urls.size(); i++) {
			String resString = (String) urls.get(i);
			boolean matched = false;
			matched = checkUrlMatch(url,resString);
			if(!matched){
				String s = resString;
				// The index must be above 0, so a name at the very start is not swapped. E.g.
				// "/x.ejf?cmd=save" is retried as "/x.ejf?easyJWebCommand=save".
				if(s.indexOf(CMD)>0){
					s = s.replaceAll(CMD, "cmd");
				}else if(s.indexOf("cmd")>0){
					s = s.replaceAll("cmd", CMD);
				}else{
					s=null;
				}
				if(s!=null){
					matched = checkUrlMatch(url,s);
				}
			}			
			// The first match in sorted order wins, and its permissions replace the empty array.
			if(matched){
				//取得资源对象
				Resource r = securityService.getResource(resString);
				//取得资源对应的权限
				List<Permission> ps = r.getPermissions();
				authorities = new Permission[ps.size()];
				System.out.println("找到匹配的URL!"+resString+":"+url);
				ps.toArray(authorities);
				break;
			}
		}

		// Ids 3 and 7 give "ROLE_3,ROLE_7". A match with no permissions returns null, the same as
		// no match.
		if (authorities.length > 0) {
			String authStr = "";
			for (Permission p : authorities) {
				authStr += "ROLE_" + p.getId() + ",";
			}
			authStr = authStr.substring(0, authStr.length() - 1);
			ConfigAttributeEditor configAttrEditor = new ConfigAttributeEditor();
			configAttrEditor.setAsText(authStr.trim());
			return (ConfigAttributeDefinition) configAttrEditor.getValue();
		} else {
			return null;
		}
	}

	private final PathMatcher pathMatcher = new AntPathMatcher();
	/**
	 * Each thread gets its own matcher, so concurrent requests never share one instance.
	 */
	private final ThreadLocal<PatternMatcher> matcher = ThreadLocal.withInitial(Perl5Matcher::new);
	private final String CMD = "easyJWebCommand";
	/**
	 * Exact equality is tried first, then an Ant pattern or a Perl5 regex that must match the
	 * whole URL. The regex is compiled on every call, and a malformed one surfaces as
	 * IllegalArgumentException.
	 */
	private boolean checkUrlMatch(String url,String resString){
		boolean matched = false;
		if (resString.equals(url)) {
			matched = true;
		} else if (isUseAntPath()) {
			matched = pathMatcher.match(resString, url);
		} else {
			Perl5Compiler compiler = new Perl5Compiler();
			try {
				Pattern compiledPattern = compiler.compile(resString,Perl5Compiler.READ_ONLY_MASK);
				matched = matcher.get().matches(url, compiledPattern);
			} catch (MalformedPatternException mpe) {
				throw new IllegalArgumentException("Malformed regular expression: " + resString, mpe);
			}
		}
		return matched;
	}

	/**
	 * No definitions are listed here; attributes are computed per request through getAttributes.
	 */
	public Iterator getConfigAttributeDefinitions() {
		return null;
	}

	public boolean isUseAntPath() {
		return this.useAntPath;
	}

}
