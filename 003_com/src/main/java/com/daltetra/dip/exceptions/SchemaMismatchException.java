/*
 * A checked exception that carries only a message about a schema mismatch.
 */
package com.daltetra.dip.exceptions;

public class SchemaMismatchException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public SchemaMismatchException(String s){
		super(s);
	}
}
