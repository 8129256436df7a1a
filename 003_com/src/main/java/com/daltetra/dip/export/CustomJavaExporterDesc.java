/*
 * Exporter descriptor extended with the exporter's implementation class as a string.
 */
package com.daltetra.dip.export;

public class CustomJavaExporterDesc extends CustomExporterDesc {
	public String exporterClass;
}
