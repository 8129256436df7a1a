/*
 * Base model for one step of a preparation script, either a processor or a group, with shared
 * display fields, an optional override table and a recorded report. Loading the class runs a
 * static block that registers ScriptStepDeserializer with JSON. expand applies the override table
 * against a variables context to produce the step that is actually run.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.OverrideTable;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.Serializable;

import org.apache.log4j.Logger;

@UIModel
public abstract class ScriptStep implements Serializable {


    /**
     * Calling this static method first initializes ScriptStep itself, so the adapter registration
     * in the static block has run before the call reaches BaseProcessorsFactory.loadClass.
     */
    public static void loadClass() {
        BaseProcessorsFactory.loadClass();
    }

    private static final long serialVersionUID = -1;

    public enum MetaType {
        PROCESSOR, GROUP
    }

    public enum StepCodes implements InfoMessage.MessageCode {
        WARN_SCRIPTSTEP_UNKNOWN_INPUT_COLUMN("Unknown input column", InfoMessage.FixabilityCategory.USER_CONFIG),
        WARN_SCRIPTSTEP_DISABLED_BY_ADMIN("Usage of processor disabled by admin", InfoMessage.FixabilityCategory.USER_CONFIG),
        WARN_DELETED_COLUMN_MAY_BE_USED("Pattern/All columns used after delete or rename step", InfoMessage.FixabilityCategory.USER_CONFIG);

        private final InfoMessage.FixabilityCategory fixability;
        private final String title;

        StepCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // The code is the constant's name, so renaming a constant changes the code it reports.
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }


    public MetaType metaType = MetaType.PROCESSOR;

    /**
     * The display-only fields carry the IgnoreForHash marker for SAFE; disabled, metaType,
     * overrideTable and designTimeReport do not.
     */
    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public boolean preview;

    public boolean disabled;
    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public String name;
    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public String comment;
    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public boolean alwaysShowComment;
    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public String mainColor;
    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public String secondaryColor;

    public OverrideTable overrideTable;

    public ProcessorWithRecordedReport.ProcessorRecordedReport designTimeReport;

    private static final Logger logger = Logger.getLogger("dku.scriptstep");

    /**
     * Returns this unchanged when there is no override table. Otherwise it returns the object that
     * overrideTable produces for vc, cast to ScriptStep; stepIndex is used only in the log
     * message.
     */
    public ScriptStep expand(VariablesContext vc, int stepIndex) {
        if (overrideTable != null) {
            logger.info("Applying override on step  " +stepIndex);

            ScriptStep newStep = (ScriptStep) overrideTable.overrideObject(vc, this, ScriptStep.class);
            return newStep;
        } else {
            return this;
        }

    }

    static {
        JSON.registerAdapter(ScriptStep.class, ScriptStepDeserializer.INSTANCE);
    }
}
