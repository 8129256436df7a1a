/*
 * Operations for reading, deleting and creating a saved model version deployment. Reading returns
 * the deployment with a status, creation also takes the deployment name, and the delete and create
 * calls can fail with Azure management API exceptions besides I/O errors.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeployment;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeploymentWithStatus;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;

import java.io.IOException;

public interface ISavedModelDeployer {

    LLMSavedModelVersionDeploymentWithStatus getDeployment(LLMSavedModelVersionDeployment deployment) throws IOException;

    void deleteDeployment(LLMSavedModelVersionDeployment deployment) throws IOException, AzureMLHttpClient.AzureManagementAPIException;

    LLMSavedModelVersionDeploymentWithStatus createDeployment(LLMSavedModelVersionDeployment deployment, String deploymentName) throws AzureMLHttpClient.AzureManagementAPIException, IOException;
}
