/*
 * Describes one custom processor as parsed from its JSON descriptor file: display metadata,
 * parameter definitions, tags, Python setup strings and an execution mode. The mode enum acts as a
 * factory. Each constant builds the handler that runs the code per cell, per row or over several
 * rows, from the loaded processor and the step's parameters.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomJythonProcessorDesc implements Serializable {
    private static final long serialVersionUID = 1L;

    @JSON.FileTransient
    public String id;

    public DkuComponentMetadata meta;

    public String paramsTemplate;

    public String paramsModule;

    public String paramsPythonSetup;

    /**
     * Defaults to CELL. CustomJythonProcessorMeta.build calls build on this value for every step,
     * so it must not be null.
     */
    public CustomJythonProcessorMode mode = CustomJythonProcessorMode.CELL;

    public boolean useKernel = false;

    public boolean vectorize = false;

    /**
     * Each entry must be the exact name of a ProcessorTag constant, because the meta converts it
     * with valueOf. A null or empty list means the default tags.
     */
    public List<String> processorTags = Lists.newArrayList();

    public List<ParamDesc> params = new ArrayList<>();

    public static enum CustomJythonProcessorMode implements Serializable {
        CELL {
            @Override
            public PythonUDFModeHandler build(LoadedJythonProcessor loaded, CustomJythonStepParams params) {
                return new PythonUDFCell(loaded, params);
            }
        },
        ROW {
            @Override
            public PythonUDFModeHandler build(LoadedJythonProcessor loaded, CustomJythonStepParams params) {
                return new PythonUDFRow(loaded, params);
            }
        },
        ROWS {
            @Override
            public PythonUDFModeHandler build(LoadedJythonProcessor loaded, CustomJythonStepParams params) {
                return new PythonUDFMultiRows(loaded, params);
            }
        };

        public abstract PythonUDFModeHandler build(LoadedJythonProcessor loaded, CustomJythonStepParams params);
    }
}
