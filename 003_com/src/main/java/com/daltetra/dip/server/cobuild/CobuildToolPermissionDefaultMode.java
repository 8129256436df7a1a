/*
 * ASK makes a tool request user authorization before running; ALLOW doesn't.
 */
package com.daltetra.dip.server.cobuild;

public enum CobuildToolPermissionDefaultMode {
    ASK, ALLOW
}
