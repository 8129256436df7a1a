/*
 * Binds a JavaRunnableDesc to its runnable type, owning plugin and id, and reports the
 * descriptor's paramsPythonSetup as its Python setup file name.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;

public class LoadedJavaRunnable extends LoadedRunnable<JavaRunnableDesc> implements ICustomJavaElementLoadedDesc {
    public LoadedJavaRunnable(String runnableType, String ownerPluginId, String id, JavaRunnableDesc desc) {
        super(runnableType, ownerPluginId, id, desc);
    }

	@Override
	public String getPythonSetupFileName() {
    	return desc.paramsPythonSetup;
	}
}
