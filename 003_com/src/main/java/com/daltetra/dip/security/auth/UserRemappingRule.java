package com.daltetra.dip.security.auth;

/**
 * Rewrites the login given by a user source: a login matching the whole ruleFrom pattern becomes
 * ruleTo, which may reference its capture groups.
 */
public class UserRemappingRule {
    public String ruleFrom;
    public String ruleTo;
}
