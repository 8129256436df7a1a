/*
 * Exposes one loaded custom processor to the shaker processor registry and answers every query
 * from the LoadedJythonProcessor it was given. The name is the loaded type, and the form label and
 * tooltip come from the descriptor metadata. build pairs the step params with a handler picked by
 * the descriptor's mode. expandParams copies the context variables into the params so the step can
 * see them.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomJythonProcessorMeta extends ProcessorMeta<CustomJythonStepProcessor, CustomJythonStepParams>
        implements MetaWithRemoteCodeEnv, IPluginifiedMeta {

    private final LoadedJythonProcessor loaded;

    public CustomJythonProcessorMeta(LoadedJythonProcessor loaded) {
        this.loaded = loaded;
    }

    @Override
    public String getName() {
        return loaded.getType();
    }

    @Override
    public Category getCategory() {
        return Category.MISC;
    }

    @Override
    public Set<ProcessorTag> getTags() {
        // Null or empty tags fall back to CUSTOM and MISC. Otherwise only the listed tags are
        // returned, and an unknown name makes valueOf throw IllegalArgumentException.
        if (loaded.desc.processorTags == null || loaded.desc.processorTags.isEmpty()) {
            return Sets.newHashSet(ProcessorTag.CUSTOM, ProcessorTag.MISC);
        } else {
            HashSet<ProcessorTag> tags = Sets.newHashSet();
            for (String tag : loaded.desc.processorTags) {
                tags.add(ProcessorTag.valueOf(tag));
            }
            return tags;
        }
    }

    @Override
    public Class<CustomJythonStepParams> stepParamClass() {
        return CustomJythonStepParams.class;
    }

    @Override
    public ProcessorDesc describe() {
        ProcessorDesc desc = ProcessorDesc.withCustomForm(getName(), loaded.desc.meta.label);
        desc.withToolTip(loaded.desc.meta.description);
        return desc;
    }

    @Override
    public CustomJythonStepProcessor build(CustomJythonStepParams params) throws Exception {
        // A new mode handler is built on each call. For example, a ROWS descriptor gives a
        // PythonUDFMultiRows over these params.
        return new CustomJythonStepProcessor(this, loaded, params, loaded.desc.mode.build(loaded, params));
    }

    @Override
    public StepParams expandParams(StepParams params, VariablesContext vc) {
        // The cast relies on params being a CustomJythonStepParams. putAll overwrites entries with
        // the same name, and the same instance is returned.
        CustomJythonStepParams pythonParams = (CustomJythonStepParams) params;
        Map<String, String> variables = vc.getAllVariables();
        pythonParams.variablesDefinition.putAll(variables);
        return pythonParams;
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return this.loaded;
    }
}
