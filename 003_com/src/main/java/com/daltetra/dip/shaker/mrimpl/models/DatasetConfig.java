/*
 * Serializable holder for one SerializedDataset in a public field; the no-argument constructor
 * leaves that field null.
 */
package com.daltetra.dip.shaker.mrimpl.models;

import com.daltetra.dip.coremodel.SerializedDataset;

import java.io.Serializable;

public class DatasetConfig implements Serializable {
    private static final long serialVersionUID = -1L;
    public SerializedDataset dataset;

    public DatasetConfig(SerializedDataset sds) {
        this.dataset = sds;
    }

    public DatasetConfig() {
    }
}
