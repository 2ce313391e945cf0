/*
 * Stand-in for the outside tracing facility com.ibm.misc.Debug, which is not
 * available here. getInstance always returns null, so tracing is off and every
 * guarded trace call in the provider is skipped; the instance methods exist
 * only so that those calls compile.
 */
package com.ibm.misc;

public class Debug {

	private Debug() {
	}

	/** Returns the tracer for the given component: always null (tracing off). */
	public static Debug getInstance(String component) {
		return null;
	}

	public void entry(long type, String className, String methodName) {
	}

	public void entry(long type, String className, String methodName, Object arg) {
	}

	public void entry(long type, String className, String methodName, Object arg1, Object arg2) {
	}

	public void exit(long type, String className, String methodName) {
	}

	public void exit(long type, String className, String methodName, Object result) {
	}

	public void text(long type, String className, String methodName, String text) {
	}

	public void exception(long type, String className, String methodName, Throwable thrown) {
	}
}
