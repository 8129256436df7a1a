/*
 * Wraps an EnterpriseCodeSample with the id of the collection it belongs to, for the UI. The
 * inherited fields are copied by serializing the sample to JSON and parsing that JSON back as this
 * subclass.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;

@UIModel
public class UIEnterpriseCodeSample extends EnterpriseCodeSample {
    public @NonNull String collectionId;

    public static UIEnterpriseCodeSample toUIEnterpriseCodeSample(@NonNull String collectionId, @NonNull EnterpriseCodeSample codeSample) {
        UIEnterpriseCodeSample enterpriseCodeSample = JSON.parse(JSON.json(codeSample), UIEnterpriseCodeSample.class);
        // A null parse result becomes an exception, so callers never receive null.
        if (enterpriseCodeSample == null) {
            throw new IllegalStateException("Failed to convert from EnterpriseCodeSample to UIEnterpriseCodeSample");
        }
        enterpriseCodeSample.collectionId = collectionId;
        return enterpriseCodeSample;
    }
}
