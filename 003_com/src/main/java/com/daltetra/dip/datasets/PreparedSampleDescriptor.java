/*
 * Pairs a streamable dataset selection with a list of script steps that starts empty, not null.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.shaker.model.ScriptStep;

import java.util.ArrayList;
import java.util.List;

public class PreparedSampleDescriptor {
	public StreamableDatasetSelection selection;
	public List<ScriptStep> steps = new ArrayList<>();
}
