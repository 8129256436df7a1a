/*
 * Models permission entries that carry admin, write and read flags, and provides factories for
 * entries keyed by a user, a group or a pending invitation email. Every factory enforces the
 * hierarchy that admin implies write and write implies read, and sets exactly one identity field.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.server.notifications.emails.AbstractInviteEmailSendService;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

public interface BasePermissions {

    @UIModel
    class Permissions {
        public boolean admin;
        public boolean write;
        public boolean read;
    }

    @UIModel
    class PermissionItem extends Permissions {

        public @Nullable String user;
        public @Nullable String group;
        public @Nullable String pendingUserEmail;
        public AbstractInviteEmailSendService.@Nullable InvitationEmailStatus invitationEmailStatus;

        /**
         * Admin is assigned first because write is derived from r.admin. For example, ofUser("u",
         * false, false, true) gives read, write and admin all true.
         */
        public static PermissionItem ofUser(String user, boolean read, boolean write, boolean admin) {
            PermissionItem r = new PermissionItem();
            r.user = user;
            r.admin = admin;
            r.write = write || r.admin;
            r.read = read || write || admin;
            return r;
        }

        /**
         * Computes the same flags as ofUser but sets only the group, leaving user and
         * pendingUserEmail null.
         */
        public static PermissionItem ofGroup(String group, boolean read, boolean write, boolean admin) {
            PermissionItem r = new PermissionItem();
            r.group = group;
            r.read = read || write || admin;
            r.write = write || admin;
            r.admin = admin;
            return r;
        }

        /**
         * Also records the invitation email status. Both user and group stay null.
         */
        public static PermissionItem ofPendingUserEmail(String pendingUserEmail,
                                                        AbstractInviteEmailSendService.InvitationEmailStatus invitationEmailStatus,
                                                        boolean read,
                                                        boolean write,
                                                        boolean admin) {
            PermissionItem r = new PermissionItem();
            r.pendingUserEmail = pendingUserEmail;
            r.invitationEmailStatus = invitationEmailStatus;
            r.read = read || write || admin;
            r.write = write || admin;
            r.admin = admin;
            return r;
        }
    }
}
