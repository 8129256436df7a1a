package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A to-do list of a project.
 */
public class Checklist {
    public String id;
    public String title;
    public String createdBy;
    /** Epoch milliseconds, 0 when unknown */
    public long createdOn;
    public List<ChecklistItem> items = new ArrayList<>();

    /**
     * One task of a to-do list. Its creation time identifies it within the list.
     */
    public static class ChecklistItem {
        public String text;
        public boolean done;
        public String createdBy;
        /** Epoch milliseconds */
        public long createdOn;
        public String stateChangedBy;
        /** Epoch milliseconds of the last change of done, 0 when never changed */
        public long stateChangedOn;

        public ChecklistItem() {
        }

        /** A task created now by the given user */
        public ChecklistItem(String text, String createdBy) {
            this.text = text;
            this.createdBy = createdBy;
            this.createdOn = System.currentTimeMillis();
        }

        /** Marks the task done or not, as a change made by its creator at its creation */
        public ChecklistItem withDone(boolean done) {
            this.done = done;
            this.stateChangedBy = createdBy;
            this.stateChangedOn = createdOn;
            return this;
        }
    }
}
