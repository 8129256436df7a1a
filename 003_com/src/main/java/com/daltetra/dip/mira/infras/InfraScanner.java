/*
 * Base for scanners that hold the caller's AuthCtx for subclasses and, given the scan form input,
 * add their findings to a DamInfraScanResult through scan.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;

import org.jspecify.annotations.NonNull;

public abstract class InfraScanner {
    protected final AuthCtx authCtx;

    public InfraScanner(AuthCtx authCtx) {
        this.authCtx = authCtx;
    }

    /** Do the scan and augment result accordingly */
    public abstract void scan(@NonNull ScanResult formInput, @NonNull DamInfraScanResult result) throws Exception;
}
