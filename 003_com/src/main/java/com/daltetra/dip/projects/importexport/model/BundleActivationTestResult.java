/*
 * Holds the info messages from a bundle activation test together with the id of the bundle tested.
 */
package com.daltetra.dip.projects.importexport.model;

import com.daltetra.dip.coremodel.InfoMessage;

import org.jspecify.annotations.Nullable;

public class BundleActivationTestResult extends InfoMessage.InfoMessages {
    public String bundleId;

    @Override
    public void mergeFrom(InfoMessage.@Nullable InfoMessages source) {
        super.mergeFrom(source);
        // A null source or a plain InfoMessages source fails this check, so bundleId keeps its
        // current value.
        if (source instanceof BundleActivationTestResult) {
            bundleId = ((BundleActivationTestResult)source).bundleId;
        }
    }
}
