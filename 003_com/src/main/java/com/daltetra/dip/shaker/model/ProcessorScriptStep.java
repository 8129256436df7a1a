package com.daltetra.dip.shaker.model;

import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.variables.VariablesContext;

/**
 * A step running one processor: its type and its parameters, whose class is the one registered
 * for the type (see ScriptStepDeserializer).
 */
public class ProcessorScriptStep extends ScriptStep {
    private static final long serialVersionUID = -1;

    public String type;
    public StepParams params;

    public ProcessorScriptStep() {
        this.metaType = MetaType.PROCESSOR;
    }

    public static ProcessorScriptStep ofType(ProcessorMeta<?, ?> meta) {
        ProcessorScriptStep step = new ProcessorScriptStep();
        step.type = meta.getName();
        return step;
    }

    public ProcessorScriptStep withParams(StepParams params) {
        this.params = params;
        return this;
    }

    /** The step after its override table, its params expanded by the meta of its processor type */
    @Override
    public ScriptStep expand(VariablesContext vc, int stepIndex) {
        ProcessorScriptStep step = (ProcessorScriptStep) super.expand(vc, stepIndex);
        try {
            step.params = BaseProcessorsFactory.getMeta(step).expandParams(step.params, vc);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return step;
    }

    /** The lineage after this step, as computed by the meta of its processor type */
    public RecipeLineage getUpdatedRecipeLineage(RecipeLineage previousRecipeLineage) {
        ProcessorMeta<?, ?> meta;
        try {
            meta = BaseProcessorsFactory.getMeta(this);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return meta.getUpdatedRecipeLineage(this, previousRecipeLineage);
    }
}
