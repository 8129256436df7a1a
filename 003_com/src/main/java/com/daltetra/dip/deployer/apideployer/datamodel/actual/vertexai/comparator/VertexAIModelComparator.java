/*
 * Compares a locally stored Vertex AI model with a Model fetched from Vertex AI. Differences in
 * the model name, DSS tag values, container image and environment variables are reported as
 * unrecoverable. Non-DSS tag drift and missing DSS tags are reported as recoverable. The outer
 * class does the name check itself and delegates the rest to a nested config comparator, which
 * inherits its tag logic from AbstractFullyManagedResourceWithTagsComparator. The nested class is
 * public, but its constructor is private, so it can only be created here.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.comparator;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModelConfig;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public class VertexAIModelComparator implements DeploymentResourceComparator<Model> {

    private final VertexAIModel model;
    private final VertexAIModelConfigComparator configComparator;

    public VertexAIModelComparator(VertexAIModel model) {
        this.model = model;
        this.configComparator = new VertexAIModelConfigComparator(model.config);
    }

    @Override
    public Set<String> reportUnrecoverableOutOfSyncFields(@NonNull Model deployedModel) {
        Set<String> outOfSyncFields = new HashSet<>();

        // The expected name is this.model.getFullName(), and the remote name goes first in the
        // message, as in the other comparators.
        if(!VertexAIUtils.areModelFullNamesEqual(this.model.getFullName(),deployedModel.getName(),true)){
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Model name", deployedModel.getName(), this.model.getFullName()));
        }
        outOfSyncFields.addAll(configComparator.reportUnrecoverableOutOfSyncFields(deployedModel));

        return outOfSyncFields;
    }



    @Override
    public Set<String> reportRecoverableOutOfSyncFields(@NonNull Model deployedModel) {
        return this.configComparator.reportRecoverableOutOfSyncFields(deployedModel);
    }

    public static class VertexAIModelConfigComparator extends AbstractFullyManagedResourceWithTagsComparator {
        private final VertexAIModelConfig config;

        private VertexAIModelConfigComparator(VertexAIModelConfig config) {
            this.config = config;
        }

        @Override
        protected Map<String, String> getStoredTags() {
            return this.config.tags;
        }

        @Override
        protected String getSeparatorOfDssVersionsInTags() {
            return "-";
        }

        public Set<String> reportUnrecoverableOutOfSyncFields(@NonNull Model deployedModel) {
            Set<String> outOfSyncFields = new HashSet<>();

            // DSS tags whose values differ go into the unrecoverable report, while DSS tags that
            // are missing altogether go into the recoverable report below.
            outOfSyncFields.addAll(reportOutOfSyncDSSTags(deployedModel.getLabelsMap()));
            outOfSyncFields.addAll(DeploymentResourceComparator.reportOutOfSyncImageNameFields(this.config.imageUri, deployedModel.getContainerSpec().getImageUri()));
            // Both sides are turned into sets of SimpleKeyValue, so the order of variables does
            // not matter and repeated entries collapse. For example, local [A=1, B=2] and remote
            // [B=2, A=1] compare equal.
            Set<SimpleKeyValue> deployedEnvVar = deployedModel.getContainerSpec().getEnvList().stream().map(e -> new SimpleKeyValue(e.getName(), e.getValue())).collect(Collectors.toSet());
            if(!CollectionUtils.equalsOrBothEmpty(new HashSet<>(this.config.environmentVariables), deployedEnvVar)){
                // Both sides pass through censorValues before they go into the message, so the
                // report never carries raw environment variable values.
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Container environment variables",DeploymentResourceComparator.censorValues(deployedEnvVar), DeploymentResourceComparator.censorValues(this.config.environmentVariables)));
            }
            return outOfSyncFields;
        }

        /**
         * Package-private, unlike the unrecoverable check, and reached only through the outer
         * comparator's reportRecoverableOutOfSyncFields.
         */
        Set<String> reportRecoverableOutOfSyncFields(@NonNull Model deployedModel) {
            Set<String> outOfSyncFields = new HashSet<>();
            outOfSyncFields.addAll(reportOutOfSyncNonDSSTags(deployedModel.getLabelsMap()));
            outOfSyncFields.addAll(reportMissingDSSTags(deployedModel.getLabelsMap()));
            return outOfSyncFields;
        }

    }


}
