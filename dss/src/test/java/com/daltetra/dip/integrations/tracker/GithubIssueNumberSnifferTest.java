package com.daltetra.dip.integrations.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import org.junit.jupiter.api.Test;

/** The issues that a message of the Github integration closes, and those it only comments on. */
class GithubIssueNumberSnifferTest {
    @Test
    void anUnresolvedIssueIsOnlyCommentedOn() {
        GithubIssueNumberSniffer sniffer = new GithubIssueNumberSniffer();
        sniffer.sniff("Still unresolved #3, fixes #4");

        assertEquals(Set.of("4"), sniffer.getIssuesToClose());
        assertEquals(Set.of("3"), sniffer.getIssuesToComment());
    }
}
