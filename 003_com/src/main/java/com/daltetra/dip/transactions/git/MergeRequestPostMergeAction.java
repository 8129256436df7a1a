/*
 * Lists the actions to take after a merge: refresh to the base branch, or nothing.
 */
package com.daltetra.dip.transactions.git;

public enum MergeRequestPostMergeAction {
    REFRESH_TO_BASE_BRANCH,
    NONE
}
