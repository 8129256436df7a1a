/*
 * Java provider description that adds the provider class name to the common fields.
 */
package com.daltetra.dip.datasets.fs.plugin;

public class CustomJavaFSProviderDesc extends CustomFSProviderDesc {

    public String fsProviderClass;
}
