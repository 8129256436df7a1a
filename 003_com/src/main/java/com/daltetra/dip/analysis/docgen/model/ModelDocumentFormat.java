/*
 * Output document formats, each with its file extension; DOCX is the only one.
 */
package com.daltetra.dip.analysis.docgen.model;

public enum ModelDocumentFormat {
	DOCX("docx");

	private final String extension;

	ModelDocumentFormat(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
