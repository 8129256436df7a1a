/*
 * The same adapter, also declared as ProcessorWithResourceFiles; it is abstract, so a concrete
 * subclass is required.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.ProcessorWithResourceFiles;

public abstract class StaticColumnsCreatorAdapterWithResourceFiles<T extends StaticColumnsCreatorProcessor> extends StaticColumnsCreatorAdapter<T> implements ProcessorWithResourceFiles {

    public StaticColumnsCreatorAdapterWithResourceFiles(T processor) {
        super(processor);
    }

}
