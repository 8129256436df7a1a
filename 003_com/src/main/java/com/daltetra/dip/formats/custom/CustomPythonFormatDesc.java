/*
 * Describes a custom format implemented in Python; it adds nothing to the shared descriptor.
 */
package com.daltetra.dip.formats.custom;

public class CustomPythonFormatDesc extends CustomFormatDesc {
}
