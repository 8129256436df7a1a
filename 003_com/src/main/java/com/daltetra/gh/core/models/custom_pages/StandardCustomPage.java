/*
 * Custom page of type standard-page with no data beyond the common CustomPage fields.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.visitors.ICustomPageVisitor;

public class StandardCustomPage extends CustomPage {

	public static final String TYPE = "standard-page";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void accept(ICustomPageVisitor customPageVisitor) {
		customPageVisitor.visit(this);
	}

	/**
	 * With no fields of its own, any StandardCustomPage passes, so equality rests on the common
	 * fields alone.
	 */
	@Override
	protected boolean isEquivalent(CustomPage o) {
		return o instanceof StandardCustomPage;
	}
}
