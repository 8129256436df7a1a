/*
 * Lets a meta type name the params class that holds a container selection.
 */
package com.daltetra.dip.recipes;

public interface MetaWithContainerizablePayload {
	public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass();
}
