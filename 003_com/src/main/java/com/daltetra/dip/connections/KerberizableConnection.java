/*
 * Marks connections that can report whether Kerberos login is enabled.
 */
package com.daltetra.dip.connections;

public interface KerberizableConnection {
    boolean isKerberosLoginEnabled();
}
