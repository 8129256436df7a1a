/*
 * Infra permissions that add an OTLP-trace-sending right to the base set. ofUser makes higher
 * rights imply lower ones: admin implies write, and write implies both read and sendOtlpTraces.
 * For example, ofUser(u, false, false, true, false) sets all four.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.security.BasePermissions;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class MiraInfraPermissions extends BasePermissions.Permissions {
    public boolean sendOtlpTraces;

    @UIModel
    public static class MiraInfraPermissionItem extends BasePermissions.PermissionItem {
        public boolean sendOtlpTraces;

        public static MiraInfraPermissionItem ofUser(String user, boolean read, boolean write, boolean admin, boolean sendOtlpTraces) {
            MiraInfraPermissionItem item = new MiraInfraPermissionItem();
            item.user = user;
            item.admin = admin;
            item.write = write || admin;
            item.read = read || item.write;
            item.sendOtlpTraces = sendOtlpTraces || item.write;
            return item;
        }
    }
}
