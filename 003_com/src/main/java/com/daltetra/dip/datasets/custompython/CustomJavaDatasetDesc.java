/*
 * Extends CustomDatasetDesc with a public datasetClass string and an isParallelWritable flag.
 */
package com.daltetra.dip.datasets.custompython;

public class CustomJavaDatasetDesc extends CustomDatasetDesc {
    public String datasetClass;

    public boolean isParallelWritable;
}
