/*
 * Contract for the sandboxed Pig checker: call init, then checkCompile, then close.
 */
package com.daltetra.hproxy.server.pig.checker;

import com.daltetra.hproxy.model.pig.ValidationResult;

public interface IPigCheckerImpl {
	public void init(ClassLoader parentCL, String query);

	public ValidationResult checkCompile() throws Exception;
	
	public void close();
}
