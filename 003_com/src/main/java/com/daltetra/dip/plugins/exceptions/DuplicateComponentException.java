/*
 * Checked exception for a duplicate component, with the component type as its message.
 */
package com.daltetra.dip.plugins.exceptions;

public class DuplicateComponentException extends Exception {

	private static final long serialVersionUID = 1L;

	public DuplicateComponentException(String componentType) {
		super(componentType);
	}

}
