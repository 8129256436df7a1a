/*
 * Bundles a merge request with its log, diff, working tree status and per-file conflict counts,
 * plus whether its branch to merge may be updated.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.utils.JSON;

import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;

public class MergeRequestInfo {
     public MergeRequest mergeRequest;
     public GitModel.DKULog log;
     public GitModel.MultiCommitDiff diff = null;
     public GitModel.GitWorkingTreeStatus status;
     public Map<String, Integer> nbConflictsPerFile = new HashedMap<>();
     public boolean allowUpdatingBranchToMerge = false;

     @Override
     public String toString() {
          // The log is reduced to its entry count and the diff to its summary, which keeps the
          // output short; a non-null log must have a non-null logEntries list.
          return "MergeRequestInfo{" +
                  "mergeRequest=" + mergeRequest +
                  ", log=" + (log == null ? null : log.logEntries.size()) +
                  ", diff= " + (diff == null ? null : JSON.prettyLog(diff.summarize())) +
                  ", status=" + JSON.prettyLog(status) +
                  ", nbConflictsPerFile=" + nbConflictsPerFile +
                  ", allowUpdatingBranchToMerge=" + allowUpdatingBranchToMerge +
                  '}';
     }
}
