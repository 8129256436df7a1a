package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.analysis.AbstractAnalysisFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.TokenizerFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.custom.CustomAnalyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.pattern.PatternTokenizerFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 *
 * The LuceneMultiMappingsAnalyzer is a LuceneMappingsAnalyzer that can be built from a list of LMA
 * The analyzers, mappings and facets of the LMA passed in arguments are merged, after checking that they do not conflict
 *
 */
public class LuceneMultiMappingsAnalyzer extends LuceneMappingsAnalyzer {

    /**
     * Merges the given LMAs in four ordered steps, and any conflict throws IllegalStateException.
     * Analyzers come first because the sub-mappings built later need them. With no arguments,
     * every loop is skipped and the result is empty.
     */
    public LuceneMultiMappingsAnalyzer(String name, LuceneMappingsAnalyzer... lmaArgs) {
        super(name);
        List<LuceneMappingsAnalyzer> lmaList = Arrays.asList(lmaArgs);
        // check the analyzers of all LMA and build the master analyzerMap:
        // each analyzer is taken from the first LMA defining it, and must match the ones of the other LMA
        for (String analyzerName : lmaList.stream().flatMap(lma -> lma.analyzerMap.keySet().stream()).collect(Collectors.toSet())) {
            // keep the list of LMA that actually contain the analyzer with analyzerName
            List<LuceneMappingsAnalyzer> impactedLmaList = lmaList.stream().filter(lma -> lma.analyzerMap.containsKey(analyzerName)).collect(Collectors.toList());
            // Registered before the size check so that an analyzer owned by a single LMA is kept
            // too.
            analyzerMap.put(analyzerName, impactedLmaList.get(0).analyzerMap.get(analyzerName));
            if (impactedLmaList.size() <= 1) {
                continue;
            }
            // Runs only when at least two LMAs define this analyzer name.
            checkAnalyzersConflicts(impactedLmaList, analyzerName);
        }
        // now that analyzerMap is complete, we fill the field jsonsPerType and mappingPerTypeMap
        for (LuceneMappingsAnalyzer lma : lmaList) {
            // When several LMAs share a key, the LMA that comes last in argument order overwrites
            // the earlier entries in these maps, except analyzerMap, which keeps the first.
            jsonsPerType.putAll(lma.jsonsPerType);
            lma.analyzerMap.forEach(analyzerMap::putIfAbsent);
            mappingPerTypeMap.putAll(lma.mappingPerTypeMap);
        }
        // with both analyzers and mappings filled we now build the subMappings
        buildSubMappings();
        // we're adding the facets
        for (String facetKey : lmaList.stream().flatMap(l -> l.getFacetsConfig().getDimConfigs().keySet().stream()).collect(Collectors.toSet())) {
            // Dimension keys carry a "facet_" prefix that is stripped before addFacet, e.g.
            // "facet_owner" becomes "owner". A key shorter than the prefix would make substring
            // throw.
            this.addFacet(facetKey.substring("facet_".length()));
        }
        // finally, check that the fields shared by several LMAs have compatible mappings
        for (String fieldName : lmaList.stream().flatMap(l -> l.getCondensedMapping().keySet().stream()).collect(Collectors.toSet())) {
            // keep the list of LMA that actually contain the field with fieldName
            List<LuceneMappingsAnalyzer> impactedLmaList = lmaList.stream().filter(lma -> lma.getCondensedMapping().containsKey(fieldName)).collect(Collectors.toList());
            if (impactedLmaList.size() <= 1) {
                continue;
            }
            // Every other LMA is compared with the first one, so all of them end up required to
            // agree with each other.
            Field firstField = impactedLmaList.remove(0).getCondensedMapping().get(fieldName);
            for (LuceneMappingsAnalyzer otherLma : impactedLmaList) {
                Field otherField = otherLma.getCondensedMapping().get(fieldName);
                checkFieldConflicts(firstField, otherField, fieldName);
            }

        }

    }

    /**
     * Assumes every analyzer under this name is a CustomAnalyzer; any other kind fails the cast.
     * The tokenizer class check must come before the pattern check, which looks only at the first
     * factory's type.
     */
    private void checkAnalyzersConflicts(List<LuceneMappingsAnalyzer> impactedLmaList, String analyzerName) {
        // we have to check the token filters
        checkTokenFilterFactoriesConflicts(impactedLmaList, analyzerName);
        // and the tokenizer
        List<TokenizerFactory> tokenizerFactoriesList = impactedLmaList.stream().map(lma -> ((CustomAnalyzer)lma.analyzerMap.get(analyzerName)).getTokenizerFactory()).collect(Collectors.toList());
        checkTokenizerFactoriesConflicts(tokenizerFactoriesList, analyzerName);
        // finally, if the TokenFactories are Pattern Tokenizer, check that the pattern is the same.
        checkPatternTokenizerFactoriesConflicts(tokenizerFactoriesList, analyzerName);
    }

    /**
     * Only the classes of the filters are compared, in order, so the same filters in a different
     * order conflict. Filter arguments are not compared.
     */
    private void checkTokenFilterFactoriesConflicts(List<LuceneMappingsAnalyzer> impactedLmaList, String analyzerName) {
        // for ease of comparison, we extract the list of classes of TokenFilterFactories inside the analyzer
        List<List<?>> tokenFilterFactoriesList = impactedLmaList.stream().map(lma -> ((CustomAnalyzer)lma.analyzerMap.get(analyzerName)).getTokenFilterFactories().stream().map(Object::getClass).collect(Collectors.toList())).collect(Collectors.toList());
        if (!tokenFilterFactoriesList.stream().allMatch(tokenFilterFactoriesList.get(0)::equals)) {
            logger.fatal("The list of TokenFilterFactories for the analyzer " + analyzerName + " is not the same for every mapping");
            throw new IllegalStateException("Conflict of analyzers in LuceneMultiMappingsAnalyzer");
        }
    }

    /**
     * Only the tokenizer classes are compared; their arguments are checked separately for pattern
     * tokenizers only.
     */
    private void checkTokenizerFactoriesConflicts(List<TokenizerFactory> tokenizerFactoriesList, String analyzerName) {
        if (!tokenizerFactoriesList.stream().map(Object::getClass).allMatch(tokenizerFactoriesList.get(0).getClass()::equals)) {
            logger.fatal("The tokenizer for the analyzer " + analyzerName + " is not the same for every mapping");
            throw new IllegalStateException("Conflict of tokenizer in LuceneMultiMappingsAnalyzer");
        }
    }

    /**
     * Testing the first factory is enough because the previous check already made all the classes
     * equal. The whole original argument map is compared, so any differing argument conflicts, not
     * just the pattern.
     */
    private void checkPatternTokenizerFactoriesConflicts(List<TokenizerFactory> tokenizerFactoriesList, String analyzerName) {
        // If the tokenizer is of type PatternTokenizerFactory, check that all TokenizerFactories from LMA have same pattern value
        if(tokenizerFactoriesList.get(0) instanceof PatternTokenizerFactory) {
            List<Map<String, String>> argMapList = tokenizerFactoriesList.stream().map(AbstractAnalysisFactory::getOriginalArgs).collect(Collectors.toList());
            if (!argMapList.stream().allMatch(argMapList.get(0)::equals)) {
                logger.fatal("Input tokenizer patterns differ for the analyzer's tokenizer " + analyzerName);
                throw new IllegalStateException("Conflict of pattern for PatternTokenizerFactory in LuceneMultiMappingsAnalyzer");
            }
        }
    }


    /**
     * Types must match, and analyzers must be both null or equal. Stored and termVector are
     * compared only once the analyzers agree; otherwise the analyzer conflict is reported.
     */
    private void checkFieldConflicts(Field firstField, Field otherField, String fieldName){
        if (firstField.type != otherField.type) {
            logger.fatal("type conflict for field " + fieldName);
            throw new IllegalStateException("Conflict of LMA field mapping type for field " + fieldName + "during construction of LuceneMultiMappingsAnalyzer");
        }
        if ((firstField.analyzer == null && otherField.analyzer == null) ||
            (firstField.analyzer != null && otherField.analyzer != null && firstField.analyzer.equals(otherField.analyzer))){
            if (firstField.stored != otherField.stored) {
                logger.fatal("stored value conflict for field " + fieldName);
                throw new IllegalStateException("Conflict of LMA field mapping stored for field " + fieldName + "during construction of LuceneMultiMappingsAnalyzer");
            }
            if (firstField.termVector != otherField.termVector) {
                logger.fatal("termVector value conflict for field " + fieldName);
                throw new IllegalStateException("Conflict of LMA field mapping termVector for field " + fieldName + "during construction of LuceneMultiMappingsAnalyzer");
            }
        }
        else {
            logger.fatal("analyzer conflict for field " + fieldName);
            throw new IllegalStateException("Conflict of LMA field mapping analyzer for field " + fieldName + "during construction of LuceneMultiMappingsAnalyzer");

        }
    }

    /**
     * A merged analyzer is meant for reading and querying only, so indexing through it is refused.
     */
    @Override
    public void addDocument(IndexWriter indexWriter, LuceneDocBuilder doc) {
        throw new UnsupportedOperationException("addDocument is not permitted in a LuceneMultiMappingsAnalyzer");
    }
}
