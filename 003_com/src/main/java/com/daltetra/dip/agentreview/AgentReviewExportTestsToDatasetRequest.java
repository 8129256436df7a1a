/*
 * Request to export agent review tests to a dataset, with an overwrite flag and a destination
 * connection.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
@PartOfPublicAPI
public class AgentReviewExportTestsToDatasetRequest {
    boolean overwriteDestinationDataset;

    public @Nullable String destinationDatasetConnection;

    /**
     * Starts as an empty list but is marked Nullable.
     */
    public @Nullable List<String> testIds = new ArrayList<>();
}
