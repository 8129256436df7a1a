/*
 * Adds a category to the parent's component metadata. withCategory sets it on this same instance
 * and returns it, so it can be chained after the constructor.
 */
package com.daltetra.dip.coremodel;

public class DkuComponentMetadataWithCategory extends DkuComponentMetadata {
	private static final long serialVersionUID = 1L;

	public String category;

	public DkuComponentMetadataWithCategory(String label, String description, String icon, String iconColor) {
		super(label, description, icon, iconColor);
	}

	public DkuComponentMetadataWithCategory withCategory(String category) {
		this.category = category;
		return this;
	}
}
