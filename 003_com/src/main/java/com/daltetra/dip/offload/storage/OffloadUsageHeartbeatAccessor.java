/*
 * Stores a model's last-use time as a decimal millisecond value in a small text file. write stages
 * the value in a temporary file and renames it over the target; read accepts only a regular,
 * non-link file holding a non-negative number.
 */
package com.daltetra.dip.offload.storage;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.OptionalLong;

/**
 * Reads and writes the local model-usage heartbeat. Missing, invalid or unreadable heartbeats
 * are reported as empty.
 */
public class OffloadUsageHeartbeatAccessor {
    public OptionalLong read(FullModelId fmi) {
        Path usageHeartbeatPath = OffloadLocalPaths.getUsageHeartbeatPath(fmi);
        try {
            // NOFOLLOW_LINKS makes a dangling link count as existing, so it reaches the link check
            // below instead of being treated as absent.
            if (! Files.exists(usageHeartbeatPath, LinkOption.NOFOLLOW_LINKS)) {
                return OptionalLong.empty();
            }

            BasicFileAttributes attributes = Files.readAttributes(
                usageHeartbeatPath,
                BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS
            );
            if (attributes.isSymbolicLink() || !attributes.isRegularFile()) {
                logger.warn("Ignoring invalid model offload usage heartbeat for " + fmi + ": " + usageHeartbeatPath);
                return OptionalLong.empty();
            }

            // Long.parseLong allows no surrounding whitespace, so content such as "123\n" throws
            // NumberFormatException and is logged as unreadable.
            long usedAtMillis = Long.parseLong(Files.readString(usageHeartbeatPath, StandardCharsets.UTF_8));
            // Zero is accepted; only negative values are rejected.
            if (usedAtMillis < 0) {
                logger.warn("Ignoring invalid model offload usage heartbeat for " + fmi + ": " + usageHeartbeatPath);
                return OptionalLong.empty();
            }

            return OptionalLong.of(usedAtMillis);
        } catch (IOException | NumberFormatException e) {
            logger.warn("Unable to read model offload usage heartbeat for " + fmi + ": " + usageHeartbeatPath, e);
            return OptionalLong.empty();
        }
    }

    public void write(FullModelId fmi, long usedAtMillis) throws IOException {
        final Path usageHeartbeatPath = OffloadLocalPaths.getUsageHeartbeatPath(fmi);
        final Path temporaryUsageHeartbeatPath = OffloadLocalPaths.getTempUsageHeartbeatPath(fmi);
        try {
            // Only the temporary file's parent is created; the move below needs the target's
            // directory to exist.
            Files.createDirectories(temporaryUsageHeartbeatPath.getParent());
            Files.writeString(temporaryUsageHeartbeatPath, Long.toString(usedAtMillis), StandardCharsets.UTF_8);
            try {
                // An atomic rename means readers see either the old value or the new one, never a
                // partly written file; without atomic support, a plain replacing move is used
                // instead.
                Files.move(
                    temporaryUsageHeartbeatPath,
                    usageHeartbeatPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                );
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporaryUsageHeartbeatPath, usageHeartbeatPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move this finds nothing to delete; after a failure it removes the
            // leftover temporary file, and the original exception still propagates.
            Files.deleteIfExists(temporaryUsageHeartbeatPath);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.offload");
}
