package com.daltetra.fm.server.instances;

/**
 * The instances API: only the value type that the cloud static data lists is in this build.
 */
public class InstancesController {
    public static class IdAndLabel {
        public String id;
        public String label;

        public IdAndLabel() {
        }

        public IdAndLabel(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }
}
