package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.builders.BuildUtils;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.models.overrides.MLOverridesParamsExportable;
import com.daltetra.scoring.util.RawObservation;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Picks formula-based or simple override evaluation depending on which classes are on the
 * classpath.
 */
public class OverridesOutcomeComputerBuilder {
    private OverridesOutcomeComputerBuilder(){
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Resolved relative to the resources URL given to importFromResourcesOrNull.
     */
    public static final String OVERRIDES_FILE = "roverrides.json";

    /**
     * Tries to build an overrides outcome computer.
     *
     * If DIP is available, then the FormulaOverridesOutcomeComputer will be used,
     * otherwise, it will fall back to a SimpleOverridesOutcomeComputer that does not
     * support formula-based overrides.
     *
     *
     * @return the OverridesOutcomeComputer built, or null if no overrides are defined
     */
    private static OverridesOutcomeComputer<RawObservation> build(URL mlOverridesParamsUrl, String[] columns) throws IOException {

        // Reflection keeps this class free of a compile-time dependency on the formula computer,
        // so it loads without those classes.
        try {
            // try with FormulaOverridesOutcomeComputer
            Class<?> overridesOutcomeComputerClass = Class.forName("com.daltetra.dip.analysis.ml.prediction.overrides.FormulaOverridesOutcomeComputer$RawObservationFormulaOutcomeComputer");
            Class<?> mlOverridesParamsClass = Class.forName("com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams");
            // Class and constructor lookups come before parsing, so a missing class or constructor
            // falls back before the file is read.
            Constructor<?> overridesOutcomeComputerConstructor = overridesOutcomeComputerClass.getConstructor(mlOverridesParamsClass, String[].class);
            MLOverridesParamsBase<?> mlOverridesParams = (MLOverridesParamsBase<?>) BuildUtils.parseURL(mlOverridesParamsUrl, mlOverridesParamsClass);
            // A file without overrides yields null rather than an empty computer.
            if (!mlOverridesParams.hasOverrides()) return null;
            // A constructor that throws surfaces as InvocationTargetException and is rethrown
            // with its cause rather than taking the fallback.
            return (OverridesOutcomeComputer<RawObservation>) overridesOutcomeComputerConstructor.newInstance(mlOverridesParams, columns);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            if (e instanceof InvocationTargetException) {
                throw new IllegalStateException("Could not build formula overrides computer", e.getCause());
            }
            logger.info("OverridesLayerWithFormula not available, falling back to OverridesLayerSimple");
            // An IOException here is not caught in this method and reaches
            // importFromResourcesOrNull.
            MLOverridesParamsExportable mlOverridesParamsExportable = BuildUtils.parseURL(mlOverridesParamsUrl, MLOverridesParamsExportable.class);
            if (!mlOverridesParamsExportable.hasOverrides()) return null;
            return new SimpleOverridesOutcomeComputer(mlOverridesParamsExportable);
        }
    }

    /**
     * Imports overrides from an url
     *
     * @return an OverridesOutcomeComputer, or null if no overrides are defined
     * or they could not be loaded
     */
    public static OverridesOutcomeComputer<RawObservation> importFromResourcesOrNull(URL resources, String[] columns) {
        try {
            // Any IOException, including a malformed URL or a missing or unreadable file, is
            // logged and becomes null; other exceptions propagate.
            return build(new URL(resources, OVERRIDES_FILE), columns);
        } catch (IOException e) {
            logger.info("Could not load overrides, assuming they are not available. Cause: " + e.getMessage());
        }
        return null;
    }

    private static final Logger logger = Logger.getLogger("dku.scoring");
}
