/*
 * Holds a Hive override: the configuration name to inherit, initially "default", plus an empty,
 * mutable list of key-value settings.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.common.collect.Lists;

import java.util.List;

public class HiveOverrideConfig {
    public static final String DEFAULT_CONFIG_NAME = "default";

    public String inheritConf = DEFAULT_CONFIG_NAME;
    public List<SimpleKeyValue> hiveconf = Lists.newArrayList();
}
