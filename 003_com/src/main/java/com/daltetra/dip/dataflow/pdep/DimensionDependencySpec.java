/*
 * Plain mutable holder, with public fields and no behaviour, describing one dependency between a
 * dimension of an input dataset and a dimension of an output dataset.
 */
package com.daltetra.dip.dataflow.pdep;

import java.util.List;
import java.util.Map;

public class DimensionDependencySpec {
    public String inputDataset;
    public String inputDimension;
    public String outputDataset;
    public String outputDimension;
    public String function;
    public Map<String, String> params;
    public List<String> values;
    public boolean expandVariables;
}
