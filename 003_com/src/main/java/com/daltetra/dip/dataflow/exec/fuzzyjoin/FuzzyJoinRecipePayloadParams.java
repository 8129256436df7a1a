/*
 * Defines the JSON payload of the fuzzy join recipe on top of the generic join-like params: the
 * inputs, one join between two tables, its matching conditions and the output flags. Each matching
 * condition pairs a normalisation setting with a distance type and threshold. Each distance type
 * carries a display name and a fixed list of candidate selection algorithms. The helper fills
 * input names and aliases after parsing, the schema computer reads the flags, and container
 * selection is stored in the engine params.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors.CandidateSelectionAlgorithm;
import com.daltetra.dip.dataflow.exec.joinlike.JoinDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.MatchingConditionBase;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Payload for Fuzzy Join
 */
public class FuzzyJoinRecipePayloadParams extends JoinLikeRecipePayloadParams<JoinInputDescBase,FuzzyJoinRecipePayloadParams.MatchingCondition,FuzzyJoinRecipePayloadParams.JoinDesc> implements ParamsWithContainerizable {

    
    public static class JoinDesc extends JoinDescBase<MatchingCondition> {}
    
    /**
     * EXACT and EXACT_HASH share a display name and the hashing selection algorithm.
     */
    public static enum DistanceType {
        EXACT_HASH("Strict equality", CandidateSelectionAlgorithm.EXACT_HASH),
        EXACT("Strict equality", CandidateSelectionAlgorithm.EXACT_HASH),
        EUCLIDEAN("Euclidean", CandidateSelectionAlgorithm.KD),
        GEO("Geospatial", CandidateSelectionAlgorithm.KD),
        HAMMING("Hamming", CandidateSelectionAlgorithm.KD),
        /**
         * Gson reads both LEVENSHTEIN and DAMERAU_LEVENSHTEIN into this constant and writes it
         * back as LEVENSHTEIN.
         */
        @SerializedName(value="LEVENSHTEIN", alternate={"DAMERAU_LEVENSHTEIN"}) LEVENSHTEIN("Damerau-Levenshtein", CandidateSelectionAlgorithm.KD),
        COSINE("Cosine", CandidateSelectionAlgorithm.DUMMY),
        JACCARD("Jaccard", CandidateSelectionAlgorithm.DUMMY);

        private final List<CandidateSelectionAlgorithm> candidateSelectionAlgorithms;
        private final String displayName;

        public List<CandidateSelectionAlgorithm> getCandidateSelectionAlgorithms() {
            return candidateSelectionAlgorithms;
        }

        public String getDisplayName() {
            return displayName;
        }

        private DistanceType(String displayName, CandidateSelectionAlgorithm... candidateSelectorType) {
            this.displayName = displayName;
            // The varargs array is wrapped read-only, so callers of the getter cannot change a
            // constant's algorithm list.
            this.candidateSelectionAlgorithms = Collections.unmodifiableList(Arrays.asList(candidateSelectorType));
        }
    }

    /**
     * All normalisation steps are off by default, with english as the language; fields missing
     * from the payload keep these values.
     */
    public static class NormaliseDesc {
        public boolean normaliseText = false;
        public boolean caseInsensitive = false;
        public boolean unicodeCasting = false;
        public boolean clearSalutations = false;
        public boolean clearStopWords = false;
        public boolean transformToStem = false;
        public boolean sortAlphabetically = false;
        public String language = "english";
    }

    public static class FuzzyMatchDesc {
        public DistanceType distanceType = DistanceType.EXACT;
        public double threshold;
        /**
         * threshold is 0 when absent; relativeTo is optional, and isRelative is true exactly when
         * it is set.
         */
        public Integer relativeTo;

        public FuzzyMatchDesc() {
        }

        public FuzzyMatchDesc(DistanceType distanceType, double threshold) {
            this.distanceType = distanceType;
            this.threshold = threshold;
        }

        public boolean isRelative() {
            return relativeTo != null;
        }

    }
    
    public static class MatchingCondition extends MatchingConditionBase {
        public NormaliseDesc normaliseDesc;
        public FuzzyMatchDesc fuzzyMatchDesc;

        /**
         * The no-arg constructor, which parsing uses, gives default normalisation and an EXACT
         * match; the other constructor leaves normaliseDesc null.
         */
        public MatchingCondition() {
            normaliseDesc = new NormaliseDesc();    
            fuzzyMatchDesc = new FuzzyMatchDesc();
        }

        public MatchingCondition(FuzzyMatchDesc fuzzyMatchDesc) {
            this.fuzzyMatchDesc = fuzzyMatchDesc;
        }

        @Override
        public boolean isEqualityCondition() {
            // Matches EXACT only, so an EXACT_HASH condition is not treated as an equality
            // condition.
            return fuzzyMatchDesc.distanceType == DistanceType.EXACT; 
        }
    }
    
    public boolean withMetaColumn = false; 
    public boolean debugMode = false;

    @Override
    public void validateJoinCondition(MatchingCondition cond) {
        // Both sides must be valid column references; if either is not, the condition is rejected
        // with an error.
        if (isValidColumnDesc(cond.column1) && isValidColumnDesc(cond.column2)) {
            return;
        }
        throw ErrorContext.iae("Invalid column in matching conditions.");
    }

    public JoinDesc getJoinDescriptor() {
        // Returns the first join; get(0) throws on an empty list, which initializeJoinDesc avoids
        // by creating one join.
        return joins.get(0);
    }

    public Map<Integer, String> getMapIndexToDataset() {
        // Keys are input indexes and values are aliases, so the map is meaningful once the helper
        // has set aliases; inputs sharing an index keep the last alias.
        Map<Integer, String> mapTableToDataset = new HashMap<>();
        for (JoinInputDescBase virtualInput : virtualInputs) {
            mapTableToDataset.put(virtualInput.index, virtualInput.alias);
        }
        return mapTableToDataset;
    }
    
    @Override
    public void initializeJoinDesc() {
        JoinDesc join = new JoinDesc();
        // A fresh payload joins the first input (0) with the second (1).
        join.table1 = 0;
        join.table2 = 1;
        joins = Lists.newArrayList(join);
    }

    @Override
    protected JoinDesc newJoinDesc() {
        return new JoinDesc();
    }

    @Override
    public JoinInputDescBase newInputDesc() {
        return new JoinInputDescBase();
    }
    
    @Override
    public ContainerExecSelection getContainerSelection() {
        // Container selection lives in the engine params, so both accessors need engineParams to
        // be set.
        return engineParams.containerSelection;
    }
    
    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        engineParams.containerSelection = selection;
    }
}
