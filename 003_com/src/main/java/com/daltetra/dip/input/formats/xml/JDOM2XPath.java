package com.daltetra.dip.input.formats.xml;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;

/**
 * Implementation of XPath for JDOM2
 */
public class JDOM2XPath extends BaseXPath {

	/**
	 * Construct given an XPath expression string.
	 *
	 * @param xpathExpr
	 *            The XPath expression.
	 *
	 * @throws JaxenException
	 *             if there is a syntax error while parsing the expression.
	 */
	public JDOM2XPath(String xpathExpr) throws JaxenException {
		// Evaluating through the JDOM2 navigator means the expression is applied to JDOM2 nodes,
		// not to another tree model.
		super(xpathExpr, DocumentNavigator.getInstance());
	}
}
