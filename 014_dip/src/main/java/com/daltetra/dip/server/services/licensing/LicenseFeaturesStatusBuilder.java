/*
 * Concrete features builder. Its private constructor means instances come only from the static
 * getFeaturesStatus. That method creates a new builder on each call and delegates to the inherited
 * buildFeaturesStatus with the given licensing status.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.license.LicenseStatusService;

public class LicenseFeaturesStatusBuilder extends AbstractLicenseFeaturesStatusBuilder {
    private LicenseFeaturesStatusBuilder(){
    }

    /**
     * Allows every dataset type registered in DatasetHandlerFactory together with the connection
     * types derived from it. It then adds five extra connection types.
     */
    protected void allowAllDatasets(LicenseFeaturesStatus ret) {
        for (DatasetHandler.DatasetMeta<?, ?> meta : DatasetHandlerFactory.getAllMeta()) {
            ret.allowedDatasetTypes.add(meta.getType());
            ret.allowedConnectionTypes.addAll(connectionType(meta.getType()));
        }

        // Connection types that have no dataset type of their own
        ret.allowedConnectionTypes.add("Kafka");
        ret.allowedConnectionTypes.add("SQS");
        ret.allowedConnectionTypes.add("Filesystem");
        ret.allowedConnectionTypes.add("iceberg");
        ret.allowedConnectionTypes.add("MicrosoftCopilotStudio");
    }

    public static LicenseFeaturesStatus getFeaturesStatus(LicenseStatusService.LicensingStatus ls) {
        LicenseFeaturesStatusBuilder licenseFeaturesStatusBuilder = new LicenseFeaturesStatusBuilder();
        return licenseFeaturesStatusBuilder.buildFeaturesStatus(ls);
    }

}
