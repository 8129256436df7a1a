/*
 * Binds a PythonRunnableDesc to its runnable type, owning plugin and id, and reports the
 * descriptor's paramsPythonSetup field as its Python setup file name.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

public class LoadedPythonRunnable extends LoadedRunnable<PythonRunnableDesc> implements ICustomPythonElementLoadedDesc {
    public LoadedPythonRunnable(String runnableType, String ownerPluginId, String id, PythonRunnableDesc desc) {
        super(runnableType, ownerPluginId, id, desc);
    }

	@Override
	public String getPythonSetupFileName() {
    	return desc.paramsPythonSetup;
	}
}
