package com.daltetra.dip.security.pam;

/**
 * The settings of authentication through the local PAM service, and of the users it provisions.
 */
public class PAMSettings {
    public boolean enabled;
    public String serviceName;

    public boolean autoProvisionUsers = true;
    public String defaultGroup;
    public String defaultUserProfile = "READER";
}
