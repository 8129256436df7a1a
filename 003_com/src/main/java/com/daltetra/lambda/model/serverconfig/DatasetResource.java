/*
 * Describes a dataset resource by its id, serialized dataset, bundled format type and one of three
 * packaging types.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.coremodel.SerializedDataset;

public class DatasetResource {
    public enum PackagingType {
        REFERENCED,
        BUNDLED_INTERNAL,
        BUNDLED_TOCONNECTION
    }

    public PackagingType packagingType;
    public String resourceId;

    public SerializedDataset dssDataset;

    public String bundledFormatType;
}
