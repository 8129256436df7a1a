/*
 * Describes one processor type and its parameters through chained calls. Every `with*` method and
 * flag setter mutates this instance and returns it. Parameter methods append a `ParamDesc` to
 * `params` in call order. The static factories differ only in `canUseGenericForm`, which is true
 * for `withGenericForm` and false for `withCustomForm`.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class ProcessorDesc {
    /**
     * Leaves `tooltip` null; use the four-argument constructor or `withToolTip` to set it.
     */
    public ProcessorDesc(String type, String enDescription, boolean canUseGenericForm) {
        this.type = type;
        this.enDescription = enDescription;
        this.canUseGenericForm = canUseGenericForm;
    }

    public ProcessorDesc(String type, String enDescription, String tooltip, boolean canUseGenericForm) {
        this.type = type;
        this.enDescription = enDescription;
        this.tooltip = tooltip;
        this.canUseGenericForm = canUseGenericForm;
    }

    public static ProcessorDesc withGenericForm(String type, String description) {
        return new ProcessorDesc(type, description, true);
    }

    public static ProcessorDesc withCustomForm(String type, String description) {
        return new ProcessorDesc(type, description, false);
    }

    public ProcessorDesc withToolTip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /**
     * Adds a "generic" parameter that is mandatory but may be empty.
     */
    public ProcessorDesc withMandSParam(String name, String enDesc) {
        return withParam(name, "generic", true, true, enDesc);
    }
    /**
     * Adds a "generic" parameter that is mandatory and may not be empty.
     */
    public ProcessorDesc withMNESParam(String name, String enDesc) {
        return withParam(name, "generic", true, false, enDesc);
    }
    /**
     * Adds a "column" parameter that is optional and may be empty.
     */
    public ProcessorDesc withColParam(String name, String enDesc) {
        return withParam(name, "column", false, true, enDesc);
    }
    /**
     * Adds a "column" parameter that is mandatory and may not be empty.
     */
    public ProcessorDesc withMNEColParam(String name, String enDesc) {
        return withParam(name, "column", true, false, enDesc);
    }
    /**
     * Boolean parameters built here are optional, may be empty and default to false; the
     * `withBoolDefaultTrue` variants differ only in defaulting to true.
     */
    public ProcessorDesc withBool(String name, String enDesc) {
        ParamDesc pp = new ParamDesc(name, "boolean").withMandatory(false).withCanBeEmpty(true).withLabel(enDesc).withDefaultValue(false);
        return withParam(pp);
    }
    public ProcessorDesc withBool(String name, String enDesc ,String trueLabel, String falseLabel) {
        ParamDesc pp = new ParamDesc(name, "boolean").withMandatory(false).withCanBeEmpty(true).withLabel(enDesc).withDefaultValue(false);
        // The false label is put first and the true label second.
        pp.choices = Lists.newArrayList(falseLabel, trueLabel);
        return withParam(pp);
    }
    public ProcessorDesc withBool(String name, String enDesc, String tooltip) {
        ParamDesc pp = new ParamDesc(name, "boolean").withMandatory(false).withCanBeEmpty(true).withLabel(enDesc).withTooltip(tooltip).withDefaultValue(false);
        return withParam(pp);
    }
    public ProcessorDesc withBoolDefaultTrue(String name, String enDesc, String tooltip) {
        ParamDesc pp = new ParamDesc(name, "boolean").withMandatory(false).withCanBeEmpty(true).withLabel(enDesc).withTooltip(tooltip).withDefaultValue(true);
        return withParam(pp);
    }
    public ProcessorDesc withBoolDefaultTrue(String name, String enDesc) {
        ParamDesc pp = new ParamDesc(name, "boolean").withMandatory(false).withCanBeEmpty(true).withLabel(enDesc).withDefaultValue(true);
        return withParam(pp);
    }
    public ProcessorDesc withUnboundedMandInt(String name, String enDesc) {
        // Defaults to 0, with no minimum or maximum set.
        params.add(new ParamDesc(name, "int").withMandatory(true).withCanBeEmpty(false).withLabel(enDesc).withDefaultValue(0));
        return this;
    }

    /**
     * The default is the lower bound, e.g. min 1 and max 10 give a default of 1.
     */
    public ProcessorDesc withBoundedMandInt(String name, String enDesc, int min, int max) {
        ParamDesc pp = new ParamDesc(name, "int").withMandatory(true).withCanBeEmpty(false).withLabel(enDesc);
        pp.minI = min;
        pp.maxI = max;
        pp.withDefaultValue(min);
        params.add(pp);
        return this;
    }

    public ProcessorDesc withUnboundedMandDouble(String name, String enDesc) {
        // Defaults to 0, with no bounds set.
        params.add(new ParamDesc(name, "double").withMandatory(true).withCanBeEmpty(false).withLabel(enDesc).withDefaultValue(0));
        return this;
    }

    /**
     * The default is the lower bound, e.g. min 0.5 and max 2.0 give a default of 0.5.
     */
    public ProcessorDesc withBoundedMandDouble(String name, String enDesc, double min, double max) {
        ParamDesc pp = new ParamDesc(name, "double").withMandatory(true).withCanBeEmpty(false).withLabel(enDesc);
        pp.minD = min;
        pp.maxD = max;
        pp.withDefaultValue(min);
        params.add(pp);
        return this;
    }

    public ProcessorDesc withParam(String name, String type, boolean mandatory, boolean canBeEmpty, String enDesc){
        ParamDesc pp = new ParamDesc(name, type).withMandatory(mandatory).withCanBeEmpty(canBeEmpty).withLabel(enDesc);
        params.add(pp);
        return this;
    }

    public ProcessorDesc withParam(ParamDesc pd) {
        params.add(pd);
        return this;
    }

    /**
     * Same as the five-argument form, plus a placeholder on the parameter.
     */
    public ProcessorDesc withParam(String name, String type, boolean mandatory, boolean canBeEmpty, String enDesc, String placeholder){
        ParamDesc pp = new ParamDesc(name, type).withMandatory(mandatory).withCanBeEmpty(canBeEmpty).withLabel(enDesc).withPlaceholder(placeholder);
        params.add(pp);
        return this;
    }

    public ProcessorDesc withHiddenDescription(String desc) {
        this.hiddenDescription = desc;
        return this;
    }

    /**
     * `displayInLibrary` starts true, so this call is the only way to clear it.
     */
    public ProcessorDesc doNotDisplayInLibrary(){
        this.displayInLibrary = false;
        return this;
    }

    public ProcessorDesc deprecate() {
        this.deprecated = true;
        return this;
    }

    public ProcessorDesc withReplacementDocLink(String docLink){
        this.replacementDocLink = docLink;
        return this;
    }

    public ProcessorDesc withReplacementName(String name){
        this.replacementName = name;
        return this;
    }
    public ProcessorDesc withFilterAndFlagMode(String mode){
        this.filterAndFlagMode = mode;
        return this;
    }

    /**
     * `help` and `docPage` have no setter here and are assigned directly on the field.
     */
    public String type, enDescription, help, tooltip, hiddenDescription, docPage;
    public boolean canUseGenericForm;
    public boolean displayInLibrary = true;
    /**
     * No method here sets this flag; it stays false unless assigned directly.
     */
    public boolean disabledByAdmin;
    public boolean deprecated;
    public String replacementDocLink;
    public String replacementName;
    public String filterAndFlagMode;

    public String plugin;
    /**
     * Holds parameters in the order the builder methods were called.
     */
    public List<ParamDesc> params = new ArrayList<>();
    public Object defaultParams;
    public List<ProcessorTag> tags = new ArrayList<>();

}
