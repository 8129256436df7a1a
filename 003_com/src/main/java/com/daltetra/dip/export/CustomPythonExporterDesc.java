/*
 * Exporter descriptor that adds no fields to the base descriptor.
 */
package com.daltetra.dip.export;

public class CustomPythonExporterDesc extends CustomExporterDesc {

}
