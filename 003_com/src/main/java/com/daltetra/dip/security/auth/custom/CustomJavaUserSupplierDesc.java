/*
 * Holds one JSON-parsed description: metadata plus the implementing class name.
 */
package com.daltetra.dip.security.auth.custom;

import com.daltetra.dip.coremodel.DkuComponentMetadata;

public class CustomJavaUserSupplierDesc {
	public DkuComponentMetadata meta = new DkuComponentMetadata();
	public String userSupplierClass;
}
