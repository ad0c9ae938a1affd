/*
 * Looks up declared methods of a given class by name and calls no-argument ones reflectively on a
 * chosen object. Names that failed to resolve are remembered so they are not looked up again. Only
 * misses are cached, so successful lookups call getDeclaredMethod each time.
 */
package com.tm.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.monitor.TMCoreMediator;

import java.lang.reflect.Method;
import java.util.HashSet;

public class ReflectionHelper {
	
	private final String TAG = "NP.Reflection";
	private final HashSet<String> missingMethods = new HashSet<>();
	private Object target;
	private Class targetClass;
	
	public ReflectionHelper (@NonNull Object target, @NonNull Class targetClass) {
		
		this.target = target;
		this.targetClass = targetClass;
	}
	
	public Object getTarget () {
		return target;
	}
	
	@Nullable
	public Method findMethod(final String methodName, final Class[] methodArgClasses) {
		
		Method method = null;
		
		// The miss cache is keyed by name alone, so after one failed lookup every signature with
		// that name returns null.
		if (!missingMethods.contains(methodName)) {
			try {
				// getDeclaredMethod finds methods declared on targetClass itself, private ones
				// included, but not inherited ones.
				method = targetClass.getDeclaredMethod(methodName, methodArgClasses);
				Logger.logInfo(TAG, "method >>" + methodName + "<< available");
			} catch (NoSuchMethodException e) {
				missingMethods.add(methodName);
				Logger.logInfo(TAG, "getMethod() failed with method name: " + methodName);
				Logger.logInfo(TAG, e.toString());
				method = null;
			}
		} else {
			Logger.logInfo(TAG, "HashSet for NoSuchMethodException contains method name: " + methodName);
		}
		
		return method;
	}
	
	public Object invokeNoArgs (final String name, final Object targetObject) {
		
		return invokeMethod(name, new Class[]{}, targetObject);
	}
	
	private Object invokeMethod(final String methodName, final Class[] methodArgClasses, final Object targetObject) {
		
		try {
			Method method;
			if ((method = findMethod(methodName, methodArgClasses)) != null) {
				// setAccessible permits calling private methods, and invoke passes no arguments,
				// so this path suits only parameterless methods.
				method.setAccessible(true);
				return method.invoke(targetObject);
			}
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
		
		// A missing method or a thrown exception yields a new plain Object rather than null.
		return new Object();
	}
}
