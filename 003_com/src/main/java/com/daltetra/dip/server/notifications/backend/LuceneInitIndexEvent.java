/*
 * A marker event with no payload, identified only by its constant name.
 */
package com.daltetra.dip.server.notifications.backend;

public class LuceneInitIndexEvent extends BackendEvent {
    public LuceneInitIndexEvent() {}

    public static final String NAME = "lucene-init-index";

    @Override
    public String getName() {
        return NAME;
    }

}
