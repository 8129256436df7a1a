/*
 * Scans commit-style text for issue references such as "#12" or "fixes #3, #4" and sorts the
 * numbers into two sets. Numbers led by a closing verb go to the close set, all others to the
 * comment set. Repeated sniff calls add to the same sets, and the getters return copies of them.
 */
package com.daltetra.dip.integrations.tracker;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GithubIssueNumberSniffer {

    private Set<String> toClose = Sets.newHashSet();
    private Set<String> toComment = Sets.newHashSet();

    public void sniff(String message) {
        // An optional closing verb followed by a comma-separated series of issue numbers
        Set<String> closingVerbs = Sets.newHashSet("close", "closes", "closed", "fix", "fixes", "fixed", "resolve", "resolves", "resolved");
        String closingVerbsPattern = "(\\b(?:" + Joiner.on("|").join(closingVerbs) + "))";
        // Group 2 holds the number list; a "#" is optional after each comma, so "fixes #3, 4"
        // yields 3 and 4.
        Pattern issueNumberSeriePattern = Pattern.compile(closingVerbsPattern + "?\\s*#([0-9]+(,\\s?#?[0-9]+)*)", Pattern.CASE_INSENSITIVE);
        Matcher issueNumberSerieMatcher = issueNumberSeriePattern.matcher(message);
        // Each search resumes where the previous match ended, so no series is counted twice.
        for(int pos = 0; issueNumberSerieMatcher.find(pos); pos = issueNumberSerieMatcher.end()) {
            String[] rawIssues = issueNumberSerieMatcher.group(2).split(",");
            Set<String> issues = Sets.newHashSet();
            for (String rawIssue : rawIssues) {
                rawIssue = rawIssue.trim();
                if (rawIssue.startsWith("#")) {
                    rawIssue = rawIssue.substring(1);
                }
                issues.add(rawIssue);
            }
            // Group 1 is null when no closing verb preceded the series, which isNotBlank treats as
            // false.
            if (StringUtils.isNotBlank(issueNumberSerieMatcher.group(1))) {
                toClose.addAll(issues);
            } else {
                toComment.addAll(issues);
            }
        }
    }

    public Set<String> getIssuesToClose() {
        return Sets.newHashSet(toClose);
    }

    public Set<String> getIssuesToComment() {
        return Sets.newHashSet(toComment);
    }

}
