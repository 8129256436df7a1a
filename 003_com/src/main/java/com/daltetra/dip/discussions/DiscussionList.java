/*
 * Wraps a list of discussions; the list constructor keeps the given list itself rather than
 * copying it.
 */
package com.daltetra.dip.discussions;

import java.util.ArrayList;
import java.util.List;

public class DiscussionList {
    public List<Discussion> discussions = new ArrayList<>();

    public DiscussionList() {
    }

    public DiscussionList(List<Discussion> discussions) {
        this.discussions = discussions;
    }
}
