/*
 * Base for meaning detectors built on one user-defined meaning, which subclasses can read through
 * the protected field.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;

public abstract class AbstractUDMDetector implements MeaningDetector {
    protected UserDefinedMeaning udm;

    AbstractUDMDetector(UserDefinedMeaning udm) {
        this.udm = udm;
    }

    public UserDefinedMeaning getUdm() {
        return udm;
    }
}
