/*
 * Holds per-version settings for talking to an Elasticsearch server, with one constant per
 * supported version group, each fixing a set of flags and URL or type strings. It also builds base
 * request URLs from these settings.
 */
package com.daltetra.dip.datasets.elasticsearch;

public enum ElasticSearchDialect {
    // Note: no information about minor version: what if API is different between 5.0 and 5.1 ?
    ES_LE_2         (true, true, "_aliases", "search_type=count", true, false, "string", "string", true, true, false),
    ES_5            (false, false, "_alias", "size=0", false, true, "text", "keyword", false, true, false),
    ES_7            (false, false, "_alias", "size=0", false, true, "text", "keyword", false, false, true);

    public final boolean hasScan;
    public final boolean hasRootFilter;
    public final String getAliasesURLSuffix;
    public final String countArgs;
    public final boolean hasIgnoreMappingConflicts;
    public final boolean strictBooleanOptions;
    public final String stringType;
    public final String keywordType;
    public final boolean needsNotAnalyzed;
    /**
     * Read by getBaseUrl: only when true is the type part appended, so ES_7 URLs never carry a
     * type.
     */
    public final boolean hasType;
    public final boolean hasTotalHitsAsObject;

    ElasticSearchDialect(boolean hasScan, boolean hasRootFilter, String getAliasesURLSuffix,  String countArgs, boolean hasIgnoreMappingConflicts, boolean strictBooleanOptions, String stringType, String keywordType, boolean needsNotAnalyzed, boolean hasType, boolean hasTotalHitsAsObject) {
        this.hasScan = hasScan;
        this.hasRootFilter = hasRootFilter;
        this.getAliasesURLSuffix = getAliasesURLSuffix;
        this.countArgs = countArgs;
        this.hasIgnoreMappingConflicts = hasIgnoreMappingConflicts;
        this.strictBooleanOptions = strictBooleanOptions;
        this.stringType = stringType;
        this.keywordType = keywordType;
        this.needsNotAnalyzed = needsNotAnalyzed;
        this.hasType = hasType;
        this.hasTotalHitsAsObject = hasTotalHitsAsObject;
    }

    /** Get the URL "base" (ie. without the argument query part) */

    public String getBaseUrl(String address, String index, String type) {
        // Passing a null alias means no alias segment is added.
        return getBaseUrl (address, index, null, type);
    }

    public String getBaseUrl(String address, String index, String alias, String typeUrl) {
        StringBuilder sb = new StringBuilder();

        // we specify the index and type parts. alias is just mentioned as it could be =alias
        sb.append(address);
        // No separator is inserted between address and index, so any slash must already end
        // address.
        sb.append(index);
        if (alias != null && !alias.isEmpty()) {
            sb.append("/"); sb.append(alias);
        }
        if (hasType) {
            sb.append(typeUrl);
        }
        return sb.toString();
    }
}
