/*
 * Holds one agent's scan and observation status: whether the last scan found it and when, plus the
 * latest observation times and the provider and model ids seen. lastScanTimestamp is primitive and
 * reads 0 when unset, while the boxed timestamps may be null.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class KnownAgentStatus {
    public boolean foundInLastScan;
    public long lastScanTimestamp;

    @UINullable
    public @Nullable Long lastObservedTimestamp;

    public List<String> lastObservedProviderIds = new ArrayList<>();
    @UINullable
    public @Nullable Long lastObservedProviderTimestamp;

    public List<String> lastObservedModelIds = new ArrayList<>();
    @UINullable
    public @Nullable Long lastObservedModelTimestamp;

    @UINullable
    public @Nullable Long platformDeclaredMetadataCollectionTimestamp;

    @UINullable
    public @Nullable String providerUrl;
}
