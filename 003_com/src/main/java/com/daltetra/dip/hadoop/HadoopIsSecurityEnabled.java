/*
 * Prints whether Hadoop security is enabled, per UserGroupInformation, as true or false.
 */
package com.daltetra.dip.hadoop;

import org.apache.hadoop.security.UserGroupInformation;

public class HadoopIsSecurityEnabled {
    public static void main(String[] args) {
        boolean kerberized = UserGroupInformation.isSecurityEnabled();
        System.out.println(kerberized);
    }
}
