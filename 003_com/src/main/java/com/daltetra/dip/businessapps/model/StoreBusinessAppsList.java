/*
 * Lists store entries, each with display metadata, download location and size, plus a revision
 * history of versions, release times and notes.
 */
package com.daltetra.dip.businessapps.model;

import java.util.ArrayList;
import java.util.List;

public class StoreBusinessAppsList {

    public List<StoreBusinessApp> items = new ArrayList<>();

    public static class StoreBusinessApp {
        public String id;
        public String name;
        public String description;
        public String imageURL;
        public String documentationURL;
        public String storeVersion;
        public String downloadURL;
        public long size;
        /**
         * An array with no initializer, so it stays null until assigned.
         */
        public Revision[] revisions;

        public static class Revision {
            public String version;
            public long releaseTime;
            public String releaseNotes;
        }
    }
}
