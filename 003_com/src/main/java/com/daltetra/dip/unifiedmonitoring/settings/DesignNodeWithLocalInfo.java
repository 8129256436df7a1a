/*
 * Holds a design node's optional id, its URL and a flag marking it local, with value equality
 * based on the id and URL alone.
 */
package com.daltetra.dip.unifiedmonitoring.settings;

import com.daltetra.dss.shadelib.javax.annotation.Nullable;

import java.util.Objects;

public class DesignNodeWithLocalInfo {

    @Nullable
    public String nodeId;
    public String url;
    public boolean isLocalNode;

    public DesignNodeWithLocalInfo(@Nullable String nodeId, String url, boolean isLocalNode) {
        this.nodeId = nodeId;
        this.url = url;
        this.isLocalNode = isLocalNode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DesignNodeWithLocalInfo that = (DesignNodeWithLocalInfo) o;
        // isLocalNode is left out, so entries with the same id and URL match whether or not either
        // is local; a null nodeId matches only another null.
        return  Objects.equals(nodeId, that.nodeId) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(nodeId, url);
    }

    @Override
    public String toString() {
        return "DesignNodeInfo{" +
                "nodeId='" + nodeId + '\'' +
                ", url='" + url + '\'' +
                ", isLocalNode=" + isLocalNode +
                '}';
    }

}
