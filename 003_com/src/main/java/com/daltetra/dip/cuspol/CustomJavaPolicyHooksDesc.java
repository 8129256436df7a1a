/*
 * Mutable holder pairing component metadata with a hooks class name.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.coremodel.DkuComponentMetadata;

public class CustomJavaPolicyHooksDesc {
    /**
     * Starts non-null, since it is created with each instance.
     */
    public DkuComponentMetadata meta = new DkuComponentMetadata();
    public String hooksClass;
}
