/*
 * Snapshot of an agent's scan presence and timing; the metadata timestamp and provider URL are
 * nullable.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

@UIModel
public class KnownAgentStatus {
    public boolean foundInLastScan;
    public long lastScanTimestamp;
    @UINullable public @Nullable Long platformDeclaredMetadataCollectionTimestamp;
    @UINullable public @Nullable String providerUrl;
}
