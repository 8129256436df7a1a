/*
 * Plain mutable descriptor for a custom chart, with public fields for a left bar and an optional
 * top bar (each with parameters, template, module and Python setup) and two capability flags.
 */
package com.daltetra.dip.webapps.plugins;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class CustomChartDesc {

    /**
     * Defaults to "dataset" unless reassigned.
     */
    public String                                  datasetParamName   = "dataset";

    public String                                  leftBarLabel;
    /**
     * Parameter lists start empty rather than null, so callers can iterate or append without a
     * null check.
     */
    public List<ParamDesc>                         leftBarParams      = Lists.newArrayList();
    public String                                  leftBarTemplate;
    public String                                  leftBarModule;
    public String                                  leftBarPythonSetup;

    public static enum ChartTopBarKind {
        STD_FORM, NONE
    };
    /**
     * Starts as NONE, so no top bar unless set to STD_FORM.
     */
    public ChartTopBarKind                         topBar             = ChartTopBarKind.NONE;
    public List<ParamDesc>                         topBarParams       = Lists.newArrayList();
    public String                                  topBarTemplate;
    public String                                  topBarModule;
    public String                                  topBarPythonSetup;

    /**
     * Filtering and faceting are both off by default.
     */
    public boolean                                 canFilter	= false;
    public boolean                                 canFacet     = false;
}
