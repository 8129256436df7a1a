/*
 * Contract shared by the validators: validate returns normally or throws an IOException explaining
 * the rejection.
 */
package com.daltetra.dip.analysis.docgen.validator;

import com.daltetra.dip.analysis.model.ModelDetailsBase;

import java.io.IOException;

public interface ModelValidator {
    void validate(ModelDetailsBase modelDetails) throws IOException;
}
