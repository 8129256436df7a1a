/*
 * Given an additional-input accessor, returns a Callable task that loads the inputs; the task
 * returns no value.
 */
package com.daltetra.dip;

import com.daltetra.dip.shaker.server.AdditionalInputAccessor;

import java.util.concurrent.Callable;

public interface SingleCopyAdditionalInputsLoader {

    public Callable<Void> loadAdditionalInputs(AdditionalInputAccessor accessor) throws Exception;
}
