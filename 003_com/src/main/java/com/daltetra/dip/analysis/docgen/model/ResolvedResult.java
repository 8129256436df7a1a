/*
 * Collects resolved placeholders with mixed value types for one export id.
 */
package com.daltetra.dip.analysis.docgen.model;

import java.util.List;

public class ResolvedResult {

	public String exportId;

	public List<ResolvedPlaceholder<?>> resolved;

}
