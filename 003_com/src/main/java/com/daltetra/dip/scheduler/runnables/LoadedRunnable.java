/*
 * Holds a loaded runnable's descriptor and type string on top of the generic loaded-element base,
 * and exposes the descriptor's regular and admin parameters as one list.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.List;

@UIModel
public abstract class LoadedRunnable<Desc extends DSSRunnableDesc> extends AbstractElementLoadedDesc {
    public final Desc desc;
    public final String runnableType;

    LoadedRunnable(String runnableType, String ownerPluginId, String id, Desc desc) {
        super(id, ownerPluginId);
        this.runnableType = runnableType;
        this.desc = desc;
    }

    public Desc getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return runnableType;
    }

    @Override
    public List<ParamDesc> getParams() {
        // Regular params come first, then admin params, in a fresh list so the descriptor's own
        // lists are not changed; both must be non-null or addAll throws.
        List<ParamDesc> params = Lists.newArrayList();
        params.addAll(desc.params);
        params.addAll(desc.adminParams);
        return params;
    }
}
