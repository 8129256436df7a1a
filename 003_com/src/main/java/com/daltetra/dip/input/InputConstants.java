/*
 * String keys, one for a separator and one for an XML element.
 */
package com.daltetra.dip.input;

public class InputConstants {

    public static final String FP_SEPARATOR = "separator";

    public static final String XML_ELT = "xml_element";
}
