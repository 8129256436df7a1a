/*
 * Signals, per user, that Cobuild Wt1 events are pending; it carries only the user login, which is
 * also what getUserLogin returns.
 */
package com.daltetra.dip.server.notifications.backend;

    public class CobuildPendingWt1Events extends BackendEvent implements UserEvent {
        public static final String NAME = "cobuild-pending-wt1-events";

        public final String userLogin;

        public CobuildPendingWt1Events(String userLogin) {
            this.userLogin = userLogin;
        }

        @Override
        public String getName() {
            return NAME;
        }

        @Override
        public String getUserLogin() {
            return userLogin;
        }
    }
