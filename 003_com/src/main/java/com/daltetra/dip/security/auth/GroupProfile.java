package com.daltetra.dip.security.auth;

/**
 * Maps a group of the user source to the profile its members get.
 */
public class GroupProfile {
    public String group;
    public String profile;

    public String getGroup() {
        return group;
    }

    public String getProfile() {
        return profile;
    }
}
