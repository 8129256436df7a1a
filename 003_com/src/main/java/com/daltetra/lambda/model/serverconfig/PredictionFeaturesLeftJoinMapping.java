/*
 * Describes one left-join lookup as plain public fields: a lookupResource string, a list in on
 * whose pairs each match an input key to a resource column, and a columnsMapping of string pairs.
 * Three nested enums choose what to do when a lookup key is missing, when nothing matches, or when
 * several rows match, and they default to IGNORE, IGNORE and KEEP_FIRST.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One particular lookup
 */
public class PredictionFeaturesLeftJoinMapping {
    public String lookupResource;

    public List<KeyEltMatching> on = new ArrayList<>();

    public MissingLookupKeyBehavior missingLookupKeyBehavior = MissingLookupKeyBehavior.IGNORE;

    public NotFoundBehavior notFoundBehavior = NotFoundBehavior.IGNORE;

    public MultiMatchBehavior multimatchBehavior = MultiMatchBehavior.KEEP_FIRST;

    public Map<String, String> columnsMapping = new HashMap<>();

    public static enum MissingLookupKeyBehavior {
        DROP_ROW,
        ERROR,
        IGNORE, 
    }
    
    public static enum NotFoundBehavior {
        DROP_ROW,
        ERROR,
        IGNORE, 
    }
    
    public static enum MultiMatchBehavior {
        DROP_ROW,
        ERROR,
        KEEP_FIRST, 
    }

    public static class KeyEltMatching {
        public String inputLookupKey;
        public String resourceLookupCol;
    }
}
