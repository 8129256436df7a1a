/*
 * Python-specific descriptor type adding nothing to CustomFSProviderDesc.
 */
package com.daltetra.dip.datasets.fs.plugin;

public class CustomPythonFSProviderDesc extends CustomFSProviderDesc {
}
