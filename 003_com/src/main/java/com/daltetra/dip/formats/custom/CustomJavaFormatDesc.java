/*
 * Describes a custom format implemented in Java, naming the class that implements it.
 */
package com.daltetra.dip.formats.custom;

public class CustomJavaFormatDesc extends CustomFormatDesc {

    public String formatClass;

}
