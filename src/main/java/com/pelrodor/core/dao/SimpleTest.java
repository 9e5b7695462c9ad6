/*
 * Probes whether a list's runtime class exposes its generic type argument.
 */
package com.pelrodor.core.dao;

import com.lanlerex.core.domain.SystemRegion;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class SimpleTest extends TestCase {
	public void testGenic(){
		List<SystemRegion> list=new ArrayList();
		Type clz=list.getClass();
		System.out.println(clz);
		// getClass returns a Class, which is never a ParameterizedType, so only the class name
		// prints; the element type has been erased at runtime.
		if(clz instanceof ParameterizedType){
			System.out.println(((ParameterizedType)clz).getActualTypeArguments()[0]);
		}
	}
}
