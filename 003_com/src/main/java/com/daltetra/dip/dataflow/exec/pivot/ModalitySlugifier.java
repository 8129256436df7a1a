/*
 * Turns a pivot modality value into text for output column names.
 */
package com.daltetra.dip.dataflow.exec.pivot;

public interface ModalitySlugifier {
	public String slugify(String s);
}
