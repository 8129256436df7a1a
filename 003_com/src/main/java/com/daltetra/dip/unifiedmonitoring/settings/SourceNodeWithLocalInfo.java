/*
 * Pairs an optional node id with a URL as a value object. Equality and hashing use both fields,
 * and a null node id equals only another null.
 */
package com.daltetra.dip.unifiedmonitoring.settings;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Local information about a node and the URL where it is accessible
 */
public class SourceNodeWithLocalInfo {
    public @Nullable String nodeId;
    public String url;
    public SourceNodeWithLocalInfo(@Nullable String nodeId, String url) {
        this.nodeId = nodeId;
        this.url = url;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means an instance never equals an
        // instance of a subclass, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        SourceNodeWithLocalInfo that = (SourceNodeWithLocalInfo) o;
        return Objects.equals(nodeId, that.nodeId) && Objects.equals(url, that.url);
    }
    @Override
    public int hashCode() {
        return Objects.hash(nodeId, url);
    }
    @Override
    public String toString() {
        return "DesignNodeInfo{" +
                "nodeId='" + nodeId + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
