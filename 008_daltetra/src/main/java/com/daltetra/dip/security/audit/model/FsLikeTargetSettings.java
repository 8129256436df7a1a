/*
 * Settings for writing audit messages as time-partitioned files in a file-like connection, with
 * field defaults used when no value is given. equals and hashCode cover both these fields and the
 * filtering fields inherited from AuditTrailTargetSettings, so two targets compare equal only when
 * their filters and file settings all match.
 */
package com.daltetra.dip.security.audit.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * Writes audit messages to files in a file-like connection (file system, object storage...),
 * partitioned by time.
 */
@UIModel
public class FsLikeTargetSettings extends AuditTrailTargetSettings {
    public enum Period {
        YEAR,
        MONTH,
        DAY,
        HOUR
    }

    public String fileLikeConnectionName;
    public String fileLikePathWithinConnection;
    public String bucket;
    public Period partitioningPeriod = Period.DAY;
    /** A file is flushed once it holds this many bytes, or after flushEveryS seconds */
    public long flushEveryBytes = 10_000_000L;
    /**
     * 15 * 60 = 900 seconds, a quarter of an hour.
     */
    public long flushEveryS = 15 * 60;
    public boolean folderByTopic = true;
    public boolean folderByRoutingKey = true;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        FsLikeTargetSettings other = (FsLikeTargetSettings) o;
        return topicsFiltering == other.topicsFiltering && Objects.equals(topics, other.topics)
                && routingKeysFiltering == other.routingKeysFiltering && Objects.equals(routingKeys, other.routingKeys)
                && Objects.equals(fileLikeConnectionName, other.fileLikeConnectionName)
                && Objects.equals(fileLikePathWithinConnection, other.fileLikePathWithinConnection)
                && Objects.equals(bucket, other.bucket) && partitioningPeriod == other.partitioningPeriod
                && flushEveryBytes == other.flushEveryBytes && flushEveryS == other.flushEveryS
                && folderByTopic == other.folderByTopic && folderByRoutingKey == other.folderByRoutingKey;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal settings give equal hashes; a
        // field added to one must be added to the other.
        return Objects.hash(topicsFiltering, topics, routingKeysFiltering, routingKeys, fileLikeConnectionName,
                fileLikePathWithinConnection, bucket, partitioningPeriod, flushEveryBytes, flushEveryS,
                folderByTopic, folderByRoutingKey);
    }
}
