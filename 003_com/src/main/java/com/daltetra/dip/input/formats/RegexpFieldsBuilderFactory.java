/*
 * Builds a compiled RegexpFieldsMatcher from an ordered list of steps, each of which either
 * matches a pattern or captures one into a column. Steps are made by the Step factory methods;
 * build rewrites predefined captures into plain or custom captures, feeds every step to the
 * matcher in list order, then compiles the matcher once.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.RegexpFieldsMatcher;

import java.util.List;

public class RegexpFieldsBuilderFactory {
    /**
     * Plain data holder whose type selects which other fields build reads: pattern for match,
     * column and pattern for the captures, column and predef for predefcapture.
     */
    public static class Step {
        public String type;
        public String pattern;
        public String column;
        public String predef;
        
        public static Step matchStep(String pattern) {
            Step step = new Step();
            step.type = "match";
            step.pattern = pattern;
            return step;
        }
        
        public static Step captureStep (String column, String pattern) {
            Step step = new Step();
            step.type = "capture";
            step.column = column;
            step.pattern = pattern;
            return step;
        }
        
        public static Step customCaptureStep(String column, String pattern) {
            Step step = new Step();
            step.type = "customcapture";
            step.column = column;
            step.pattern = pattern;
            return step;
        }
        
        public static Step predefCaptureStep(String column, String predef) {
            Step step = new Step();
            step.type = "predefcapture";
            step.column = column;
            step.predef = predef;
            return step;
        }
    }
    
    public static RegexpFieldsMatcher build(boolean autoAddSpace, List<Step> steps) {
        RegexpFieldsMatcher out = new RegexpFieldsMatcher(autoAddSpace);
        for (Step step : steps) {
            String fieldType = step.type;
            // A step with no type ends the loop early; later steps are ignored, but the matcher is
            // still compiled with the steps before it.
            if (fieldType == null)
                break;
            
            String fieldPattern = step.pattern;
            
            // Predef names resolve here to a pattern and a base type, so the dispatch below only
            // sees capture, match or customcapture; for example predef integer becomes a capture
            // with [-0-9]+. A predefcapture step's own pattern is replaced.
            if (fieldType.equals("predefcapture")) {
                String fieldPredef = step.predef;
                if (fieldPredef == null)
                    throw ErrorContext.iae("Neither pattern nor predef specified");
                // quotted_no_escape maps to a custom capture whose pattern holds its own group
                // between the double quotes; integer and ip map to plain captures.
                if (fieldPredef.equals("quotted_no_escape")) {
                    fieldPattern = "\"([^\"]*)\"";
                    fieldType = "customcapture";
                } else if (fieldPredef.equals("integer")) {
                    fieldPattern = "[-0-9]+";
                    fieldType = "capture";
                } else if (fieldPredef.equals("ip")) {
                    fieldPattern = "[0-9abcdef:\\.\\[\\]]*";
                    fieldType = "capture";
                } else
                    throw ErrorContext.iae("Unknown predef value " + fieldPredef);
            }
            
            if (fieldType.equals("capture")) {
                out.capture(step.column, fieldPattern);
            } else if (fieldType.equals("match")) {
                out.match(fieldPattern);
            } else if (fieldType.equals("customcapture")) {
                out.customCapture(step.column, fieldPattern);
            } else {
                // Any other type, including a different casing such as Match, throws before
                // compile is reached.
                throw ErrorContext.iae("Unknown field type " + fieldType);
            }
        }
        out.compile();
        return out;
    }
}
