/*
 * Lets a processor report the datasets it depends on, as a list.
 */
package com.daltetra.dip;

import java.util.List;

public interface ProcessorWithDependencies {
    List<DatasetDependency> listDependencies();
}
