/*
 * Outcome of reviewing a test, where each value carries a severity from 0 for EMPTY to 4 for FAIL.
 * The SEVERITY map exposes the same numbers for UI use. aggregateLikes turns a list of reviewer
 * votes into one outcome.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

@UIModel
@PartOfPublicAPI
public enum AgentReviewStatus {
    EMPTY(0),
    SKIPPED(1),
    PASS(2),
    CONFLICT(3),
    FAIL(4);

    /**
     * This map is filled once in the static block from each constant's severity, so it always
     * holds all five values.
     */
    @UIData
    public static final Map<AgentReviewStatus, Integer> SEVERITY = new HashMap<>();

    static {
        for (AgentReviewStatus status : AgentReviewStatus.values()) {
            SEVERITY.put(status, status.severity);
        }
    }

    private final int severity;
    AgentReviewStatus(int severity) {
        this.severity = severity;
    }

    public int getSeverity(){
        return severity;
    }

    /**
     * Null votes are ignored, and an empty or all-null list gives EMPTY. For example, [true, null]
     * gives PASS, [false] gives FAIL, and [true, false] gives CONFLICT.
     */
    public static @NonNull AgentReviewStatus aggregateLikes(List<Boolean> likes){
        AgentReviewStatus ret = EMPTY;
        boolean anyLike = likes.stream().anyMatch(Boolean.TRUE::equals);
        boolean anyDislike = likes.stream().anyMatch(Boolean.FALSE::equals);
        if (anyLike || anyDislike){
            if (anyLike & !anyDislike){
                ret = PASS;
            } else if (!anyLike & anyDislike){
                ret = FAIL;
            } else {
                ret = CONFLICT;
            }
        }
        return ret;
    }
}
