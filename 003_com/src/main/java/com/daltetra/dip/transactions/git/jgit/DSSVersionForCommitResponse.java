/*
 * Result of DSSVersionInfo.toCommitResponse: a commit's recorded product version and whether it
 * comes from a previous version.
 */
package com.daltetra.dip.transactions.git.jgit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record DSSVersionForCommitResponse(
        @Nullable
        String dssVersion,
        @NonNull
        Boolean commitFromPreviousDSSVersion) {

}
