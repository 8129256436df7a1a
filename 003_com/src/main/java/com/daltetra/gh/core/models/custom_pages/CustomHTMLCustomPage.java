/*
 * Custom page of type custom-html whose only own data is an optional HTML string; with no nested
 * parts, accept reports just the page.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class CustomHTMLCustomPage extends CustomPage {

	public static final String TYPE = "custom-html";

	public @Nullable String htmlContent;

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void accept(ICustomPageVisitor customPageVisitor) {
		customPageVisitor.visit(this);
	}

	@Override
	public boolean isEquivalent(CustomPage o) {
		// Null-safe: a null htmlContent matches only another null.
		return o instanceof CustomHTMLCustomPage that && Objects.equals(htmlContent, that.htmlContent);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), htmlContent);
	}
}
