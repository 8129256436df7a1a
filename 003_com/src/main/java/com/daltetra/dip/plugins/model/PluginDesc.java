/*
 * Describes a plugin as declared: id, version, display metadata, Java preparation processors and
 * formula functions, feature flags, entry point, parameters and an optional LLM rate-limiting
 * baseline.
 */
package com.daltetra.dip.plugins.model;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;

import java.util.ArrayList;
import java.util.List;

public class PluginDesc
{
    public static class JavaContributionDesc
    {
        public String id;
        public String clazz;
        public DkuComponentMetadata meta;
    }

    public static class JavaFormulaFunction extends JavaContributionDesc
    {
        public String functionName;
    }

    /**
     * Defaults: 1000 requests per minute for completion, embedding, image generation and
     * reranking, -1 for the two token limits, and isSmooth true.
     */
    public static class LLMRateLimitingBaseline {
        public long completionDefaultRPM = 1000;
        public long completionDefaultTPM = -1;
        public long embeddingDefaultRPM = 1000;
        public long embeddingDefaultTPM = -1;
        public long imageGenerationDefaultRPM = 1000;
        public long rerankingDefaultRPM = 1000;
        public boolean isSmooth = true;
    }

    public String id;
    public String version;
    public PluginDisplayMetadata meta = new PluginDisplayMetadata();

    public List<JavaContributionDesc> javaPreparationProcessors = new ArrayList<>();
    public List<JavaFormulaFunction> javaFormulaFunctions = new ArrayList<>();
    /**
     * Unlike the two contribution lists, featureFlags, params and llmRateLimitingBaseline start
     * null.
     */
    public List<String> featureFlags;
    public String entryPoint;
    public List<ParamDesc> params;
    public boolean publicParams;
    public String paramsPythonSetup;
    public LLMRateLimitingBaseline llmRateLimitingBaseline;
}
