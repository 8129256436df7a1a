/*
 * Pairs the product version recorded for a commit with an optional tag and builds the commit
 * response for a given hash.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.git.GitModel;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record DSSVersionInfo(
        @NonNull
        String version,
        GitModel.@Nullable
        GitTag tag) {

    public DSSVersionInfo {
        // A null version becomes "Unknown version", so the comparison below never sees null and
        // such commits always count as previous.
        version = Objects.requireNonNullElse(version, "Unknown version");
    }

    private boolean isCommitFromPreviousDSSVersion(@NonNull String hash) {
        // The hash is used as a prefix of the tag's commit id, so an abbreviated "3fa9" matches a
        // tag on "3fa9c1…". Otherwise the commit is from a previous version whenever the stored
        // version differs from the running one.
        boolean isMigrationCommit = tag != null && tag.commitId.startsWith(hash);
        return  isMigrationCommit || !DKUApp.getDSSVersion().product_version.equals(this.version);
    }

    public DSSVersionForCommitResponse toCommitResponse(@NonNull String hash) {
        return new DSSVersionForCommitResponse(version, isCommitFromPreviousDSSVersion(hash));
    }
}
