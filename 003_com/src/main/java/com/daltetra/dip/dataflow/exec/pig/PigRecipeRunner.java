/*
 * Runs a Pig recipe as a flow activity: init reads the recipe's stored script and passes it to the
 * inherited setup, and run then hands off to the inherited execution.
 */
package com.daltetra.dip.dataflow.exec.pig;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractPigRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.utils.ErrorContext;

public class PigRecipeRunner extends AbstractPigRecipeRunner implements FlowRunnable, RecipeRunner {

	public PigRecipeRunner(JobActivity activity) {
		super(activity);
	}

	@Override
	public synchronized void init() throws Exception {
		// An abort flagged before init begins stops it before any status or script work.
		if (abortNotified) {
			throw new ActivityAbortedException();
		}

		if (activity != null) {
			activity.initStatus();
		}

		// The script is looked up by the recipe's project key and name.
		String pigScript = dao.getPayloadOrNull(recipe.getProjectKey(), recipe.getName());
		if (pigScript == null) {
			throw ErrorContext.iae("Cannot find Pig script for " + recipe.getName());
		}

		doInit(pigScript);
	}

	@Override
	public void run() throws Exception {
		doRun();
	}

}
