/*
 * Request body for the Livy batch endpoint, giving the file to run, its main class and its
 * arguments.
 */
package com.daltetra.dip.spark.livy;

import com.google.common.collect.Lists;

import java.util.List;

public class LivyRESTBatchRequest extends LivyRESTObjectRequest {

    public String file;
    public String className;
    public List<String> args = Lists.newArrayList();

}
