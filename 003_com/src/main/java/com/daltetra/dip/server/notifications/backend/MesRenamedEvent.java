/*
 * Carries an mes id and its new display name; both are final and set once in the constructor.
 */
package com.daltetra.dip.server.notifications.backend;

public class MesRenamedEvent extends BackendEvent {
    public static final String NAME = "mes-renamed-event";

    public MesRenamedEvent(String mesId, String mesDisplayName) {
        this.mesId = mesId;
        this.mesDisplayName = mesDisplayName;
    }

    public final String mesId;
    public final String mesDisplayName;

    @Override
    public String getName() {
        return NAME;
    }

}
