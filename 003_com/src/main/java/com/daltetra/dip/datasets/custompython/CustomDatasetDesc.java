/*
 * Describes a plugin dataset's capabilities and parameter definitions.
 * AbstractCustomDatasetHandler reads canCountRecords, canCheckPartitionExistence,
 * canProvideContentHash and partitioningMode to choose between calling the plugin and using
 * generic fallbacks such as streaming rows to count them.
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomDatasetDesc {
    @JSON.FileTransient
    public String id; /* to init when loading from file, not important to have it in struct */
    public DkuComponentMetadata meta;

    public boolean canCountRecords;
    public boolean canCheckPartitionExistence;
    public boolean canProvideContentHash = false;
    public boolean readable;
    public boolean writable;

    /**
     * In the unlistable modes, partitions can be listed only from an explicit partition list in
     * the dataset parameters.
     */
    public enum PartitioningMode {
        NOT_PARTITIONABLE,
        CODE_DEFINED_LISTABLE,
        CODE_DEFINED_UNLISTABLE,
        USER_DEFINED_LISTABLE,
        USER_DEFINED_UNLISTABLE
    };

    /**
     * Defaults to not partitionable, so a descriptor that leaves it unset lists a single null-id
     * partition.
     */
    public PartitioningMode partitioningMode = PartitioningMode.NOT_PARTITIONABLE;

    public List<ParamDesc> params = new ArrayList<>();
    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;
}
