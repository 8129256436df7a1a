package com.daltetra.dip.security.auth;

/**
 * The settings of the custom authentication modules, kept in the general settings.
 */
public class CustomAuthSettings {
}
