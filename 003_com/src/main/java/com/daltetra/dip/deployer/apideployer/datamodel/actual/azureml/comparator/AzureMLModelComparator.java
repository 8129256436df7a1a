/*
 * Compares a configured model with the deployed one using only the inherited tag and version
 * checks.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLModel;

import org.jspecify.annotations.NonNull;

public class AzureMLModelComparator extends AzureMLVersionedResourceComparator<AzureMLModel> {

    public AzureMLModelComparator(@NonNull AzureMLModel model) {
        super(model);
    }

}
