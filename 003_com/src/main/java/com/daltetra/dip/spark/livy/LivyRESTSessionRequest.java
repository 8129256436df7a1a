/*
 * Session request fields add a kind, an archives list that starts empty, and a heartbeat timeout.
 */
package com.daltetra.dip.spark.livy;

import com.google.common.collect.Lists;

import java.util.List;

public class LivyRESTSessionRequest extends LivyRESTObjectRequest {
    public String kind;
    public List<String> archives = Lists.newArrayList();
    public Integer heartbeatTimeoutInSecond;
}
