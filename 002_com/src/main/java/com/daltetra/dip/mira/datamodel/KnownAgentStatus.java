/*
 * Carries an agent's scan and observation state as a public-field model that Gson serializes and
 * the UI-model annotations describe for the client side. Every timestamp goes through
 * MiraTimestampAdapter and is typed for the UI as a string or number. Apart from
 * lastScanTimestamp, a primitive that defaults to 0, the timestamps are nullable Longs and stay
 * null until set.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.MiraTimestampAdapter;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class KnownAgentStatus {
    public boolean foundInLastScan;
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType(value = "string | number")
    public long lastScanTimestamp;
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType(value = "string | number | null | undefined")
    @UINullable
    public @Nullable Long lastFoundInScanTimestamp;
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType(value = "string | number | null | undefined")
    @UINullable
    public @Nullable Long lastObservedTimestamp;
    /**
     * Starts as an empty list rather than null, as does lastObservedModelIds, so callers can add
     * to or iterate it directly.
     */
    public List<String> lastObservedProviderIds = new ArrayList<>();
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType(value = "string | number | null | undefined")
    @UINullable
    public @Nullable Long lastObservedProviderTimestamp;
    public List<String> lastObservedModelIds = new ArrayList<>();
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType(value = "string | number | null | undefined")
    @UINullable
    public @Nullable Long lastObservedModelTimestamp;
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType(value = "string | number | null | undefined")
    @UINullable
    public @Nullable Long platformDeclaredMetadataCollectionTimestamp;
    @UINullable
    public @Nullable String providerUrl;
}
