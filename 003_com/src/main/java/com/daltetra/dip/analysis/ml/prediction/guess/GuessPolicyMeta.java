/*
 * Defines the guess policies offered for prediction analyses. Each policy is a stateless class
 * that bundles display text (a default analysis name, a title, a description, and thumbnail and
 * icon keys), the backends it accepts, and a factory for the guesser that fills in a task's
 * settings. getGuesser takes the task and an in-memory table, casts the task to the concrete task
 * kind its guesser needs, and returns a new guesser each time. Several policies share a guesser
 * class, a thumbnail or even a title, so none of these values identifies a policy on its own. The
 * two Deep Hub policies inherit everything from an abstract base except their name template and
 * description.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 
 * This interface centralizes configuration values for prediction analyses.
 */
public interface GuessPolicyMeta {
    /**
     * Backends the policy accepts. Across the shown policies a list holds one to four entries.
     * Most are fixed-size (Arrays.asList) or immutable (singletonList), and one is a mutable
     * ArrayList, so callers should treat the result as read-only.
     */
    List<MLTask.BackendType> supportedBackends();
    
	/**
	 * Text with braced placeholders. The set of placeholders differs per policy: most use {target}
	 * and {dataset}, the causal one uses {treatment} and {target} with no {dataset}, and the
	 * multi-target one uses {targets}.
	 */
	String analysisDefaultName();
	/**
	 * Not unique across policies: the classical prototypes policy and the default time series
	 * policy both return "Quick Prototypes".
	 */
	String name();
    String description();
    /**
     * A short key that is reused: "quick-proto" is returned by several unrelated policies.
     */
    String thumbnail();
    String icon();

    /**
     * Overrides narrow the return type to their own guesser class. Each one casts the task without
     * checking, so passing another kind of task throws ClassCastException.
     */
    PredictionGuesser<? extends PredictionMLTask> getGuesser(PredictionMLTask task, MemTable data);

    
    /**
     * Generic policy for classical single-target tasks on the three tabular backends, built on the
     * default guesser.
     */
    public static class PrototypesPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            // Arrays.asList gives a fixed-size list: set works, but add and remove throw
            // UnsupportedOperationException.
            return Arrays.asList(BackendType.PY_MEMORY, BackendType.MLLIB, BackendType.H2O);

        }
        @Override
        public String analysisDefaultName() {
            return "Quick modeling of {target} on {dataset}";
        }
        @Override
        public String name() {
            return "Quick Prototypes";
        }

        @Override
        public String thumbnail() {
            return "quick-proto";
        }

        @Override
        public String icon() {
            return "dku-icon-api-connect";
        }

        @Override
        public String description() {
            return "Get some models, generic and quick.";
        }
        
        @Override
        public DefaultPredictionGuesser getGuesser(PredictionMLTask task, MemTable data) {
            // The cast requires a ClassicalPredictionMLTask. Causal, time series, Deep Hub or
            // multi-target tasks fail here.
            return new DefaultPredictionGuesser((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task,data);
        }
    }
    
    /**
     * Same backends as the prototypes policy, but uses InterpretableGuesser, which enables
     * decision trees and simple linear models.
     */
    public static class InterpretablePolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            return Arrays.asList(BackendType.PY_MEMORY, BackendType.MLLIB, BackendType.H2O);

        }
        @Override
        public String analysisDefaultName() {
            return "Interpretable modeling of {target} on {dataset}";
        }
        @Override
        public String name() {
            return "Interpretable Models for Business Analysts";
        }

        @Override
        public String thumbnail() {
            return "interpretable";
        }

        @Override
        public String icon() {
            return "dku-icon-comment-multiple";
        }

        @Override
        public String description() {
            return "Start with decision tree and simple linear models.";
        }
        
        @Override
        public InterpretableGuesser getGuesser(PredictionMLTask task, MemTable data) {
            // Hands the table to the guesser, which uses it when guessing categorical features.
            return new InterpretableGuesser((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task,data);
        }
    }
    
    /**
     * Same backends as the prototypes policy, paired with PerformanceGuesser.
     */
    public static class PerformancePolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            // Unlike its siblings, this builds a new mutable ArrayList on each call.
            return Lists.newArrayList(BackendType.PY_MEMORY, BackendType.MLLIB, BackendType.H2O);
        }
        @Override
        public String analysisDefaultName() {
            return "Performance modeling of {target} on {dataset}";
        }
        @Override
        public String name() {
            return "High Performance Models";
        }

        @Override
        public String thumbnail() {
            return "high-perf";
        }

        @Override
        public String icon() {
            return "dku-icon-gpu-card";
        }

        @Override
        public String description() {
            return "Be patient and get even more accurate models.";
        }
        
        @Override
        public PerformanceGuesser getGuesser(PredictionMLTask task, MemTable data) {
            return new PerformanceGuesser((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task,data);
        }
    }
    
    
    /**
     * Differs from the prototypes policy only in its display text; backends and guesser are the
     * same.
     */
    public static class AlgorithmsPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            return Arrays.asList(BackendType.PY_MEMORY, BackendType.MLLIB, BackendType.H2O);
        }
        
        @Override
        public String analysisDefaultName() {
            return "Choose Algorithms for {target} on {dataset}";
        }
        @Override
        public String name() {
            return "Choose Algorithms";
        }

        @Override
        public String thumbnail() {
            return "algorithms";
        }

        @Override
        public String icon() {
            return "dku-icon-menu-grid-dots";
        }

        @Override
        public String description() {
            return "Select the algorithms and the hyper parameters to use in cross-validation.";
        }
        
        @Override
        public DefaultPredictionGuesser getGuesser(PredictionMLTask task, MemTable data) {
            return new DefaultPredictionGuesser((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task,data);
        }
    }
    
    /**
     * Accepts only the KERAS backend, yet builds the same default guesser over a classical task as
     * the prototypes policy.
     */
    public static class DeepLearningPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            // singletonList is immutable, so any attempt to change it throws
            // UnsupportedOperationException.
            return Collections.singletonList(BackendType.KERAS);
        }
    	
    	@Override
        public String analysisDefaultName() {
            return "Deep learning for {target} on {dataset}";
        }
        @Override
        public String name() {
            return "Deep Learning";
        }

        @Override
        public String thumbnail() {
            return "deep-learning";
        }

        @Override
        public String icon() {
            return "dku-icon-keras";
        }

        @Override
        public String description() {
            return "Create the architecture of your deep learning models and train them.";
        }
        
        @Override
        public DefaultPredictionGuesser getGuesser(PredictionMLTask task, MemTable data) {
            return new DefaultPredictionGuesser((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task,data);
        }
        
    }
    
    /**
     * Leaves out H2O: only the PY_MEMORY and MLLIB backends are accepted.
     */
    public static class CustomPolicyMeta implements GuessPolicyMeta {
    	@Override
        public List<BackendType> supportedBackends() {
            return Arrays.asList(BackendType.PY_MEMORY, BackendType.MLLIB);
        }
    	
    	@Override
        public String analysisDefaultName() {
            return "Write your own estimator for {target} on {dataset}";
        }
    	
        @Override
        public String name() {
            return "Write Your Own Estimator";
        }

        @Override
        public String thumbnail() {
            return "predictors";
        }

        @Override
        public String icon() {
            return "dku-icon-keyboard";
        }

        @Override
        public String description() {
            return "Train your own Python or Scala models.";
        }
        
        @Override
        public CustomPredictionGuesser getGuesser(PredictionMLTask task, MemTable data) {
            // Uses CustomPredictionGuesser, still over a classical single-target task.
            return new CustomPredictionGuesser((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task,data);
        }
    }
    
    /**
     * The only shown policy that lists all four backends PY_MEMORY, MLLIB, H2O and KERAS.
     */
    public static class SimpleFormulaPolicyMeta implements GuessPolicyMeta {
    	@Override
    	public List<BackendType> supportedBackends() {
    		return Arrays.asList(BackendType.PY_MEMORY, BackendType.MLLIB, BackendType.H2O, BackendType.KERAS);
    	}
    	
    	@Override
        public String analysisDefaultName() {
		return "Simple formula for {target} on {dataset}";
        }
    	
    	@Override
        public String name() {
            return "Simple Formula";
        }

        @Override
        public String thumbnail() {
            return "quick-proto";
        }

        @Override
        public String icon() {
            return "dku-icon-text-superscript";
        }

        @Override
        public String description() {
            return "Generate a simple linear model to predict the target";
        }
        
        @Override
        public SimpleFormulaGuesser getGuesser(PredictionMLTask task, MemTable data) {
            return new SimpleFormulaGuesser((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task,data);
        }
    	
    }
    
    /**
     * Limited to PY_MEMORY and MLLIB and paired with DecisionTreeGuesser.
     */
    public static class DecisionTreePolicyMeta implements GuessPolicyMeta {
    	@Override
    	public List<BackendType> supportedBackends() {
    		return Arrays.asList(BackendType.PY_MEMORY, BackendType.MLLIB);
    	}
    	
    	@Override
        public String analysisDefaultName() {
    		return "Decision Tree for {target} on {dataset}";
        }
    	
    	@Override
        public String name() {
            return "Decision Tree";
        }

        @Override
        public String thumbnail() {
            return "quick-proto";
        }

        @Override
        public String icon() {
            return "dku-icon-sitemap";
        }

        @Override
        public String description() {
            return "Build a decision tree to explain the value of a column in your dataset through decision rules.";
        }
        
        @Override
        public DecisionTreeGuesser getGuesser(PredictionMLTask task, MemTable data) {
            return new DecisionTreeGuesser((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task,data);
        }
    	
    }
    
    /**
     * Limited to PY_MEMORY and MLLIB and paired with ExplanatoryModelsGuesser.
     */
    public static class ExplanatoryPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            return Arrays.asList(BackendType.PY_MEMORY, BackendType.MLLIB);
        }
        
        @Override
        public String analysisDefaultName() {
            return "Insights into {target} for {dataset}";
        }
        @Override
        public String name() {
            return "Insights";
        }

        @Override
        public String thumbnail() {
            return "quick-proto";
        }

        @Override
        public String icon() {
            return "dku-icon-thumbs-up";
        }

        @Override
        public String description() {
            return "Generate several models to gather insights into the target variable.";
        }
        
        @Override
        public ExplanatoryModelsGuesser getGuesser(PredictionMLTask task, MemTable data) {
            return new ExplanatoryModelsGuesser((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task,data);
        }
        
    }
    
    /**
     * Declared abstract because it implements neither analysisDefaultName nor description.
     * Subclasses must supply both and inherit the rest.
     */
    public static abstract class DeepHubPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            return Collections.singletonList(BackendType.DEEP_HUB);
        }
        
        @Override
        public String name() {
            return "Deep Hub";
        }

        @Override
        public String thumbnail() {
            return "quick-proto";
        }

        @Override
        public String icon() {
            return "dku-icon-api-connect";
        }

        @Override
        public DeepHubPredictionGuesser getGuesser(PredictionMLTask task, MemTable data) {
            // Casts to DeepHubPredictionMLTask, so classical tasks cannot use the Deep Hub
            // policies.
            return new DeepHubPredictionGuesser((SingleTargetPredictionMLTask.DeepHubPredictionMLTask) task,data);
        }
        
    }
    
    /**
     * Supplies only the text for image classification; backend, title, keys and guesser come from
     * the base class.
     */
    public static class DeepHubImageClassificationPolicyMeta extends DeepHubPolicyMeta {
        
    	@Override
        public String analysisDefaultName() {
            return "Image classification of {target} on {dataset}";
        }
        
        @Override
        public String description() {
            return "Image classification models";
        }
    }
    
    /**
     * Same as the image classification policy except for its name template and description.
     */
    public static class DeepHubObjectDetectionPolicyMeta extends DeepHubPolicyMeta {
        
    	@Override
        public String analysisDefaultName() {
            return "Object detection of {target} on {dataset}";
        }
        
        @Override
        public String description() {
            return "Object detection models";
        }
    }
    
    /**
     * Accepts only PY_MEMORY and needs a causal task.
     */
    public static class CausalPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            return Arrays.asList(BackendType.PY_MEMORY);
        }
        
        @Override
        public String analysisDefaultName() {
            // The escaped quotes place each placeholder inside double quotes in the resulting
            // text.
            return "Predict effect of \"{treatment}\" on \"{target}\"";
        }
        @Override
        public String name() {
            return "Causal Prediction";
        }

        @Override
        public String description() {
            return "Analyze the causal effect of a treatment on an outcome";
        }
        
        @Override
        public String thumbnail() {
            return "causal-prediction";
        }
        
        @Override
        public String icon() {
            return "dku-icon-causal";
        }
        
        @Override
        public CausalPredictionGuesser getGuesser(PredictionMLTask task, MemTable data) {
            // Casts to CausalPredictionMLTask, so a classical task passed here throws
            // ClassCastException.
            return new CausalPredictionGuesser((SingleTargetPredictionMLTask.CausalPredictionMLTask) task,data);
        }
    }
        
    /**
     * First of three time series policies. All of them accept only PY_MEMORY and declare
     * TimeseriesForecastingGuesser as the return type.
     */
    public static class TimeseriesForecastingDefaultPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            return Collections.singletonList(BackendType.PY_MEMORY);
        }
        
        @Override
        public String analysisDefaultName() {
            return "Quick time series modeling of {target} on {dataset}";
        }
        @Override
        public String name() {
            return "Quick Prototypes";
        }

        @Override
        public String thumbnail() {
            return "quick-proto";
        }

        @Override
        public String icon() {
            return "dku-icon-api-connect";
        }

        @Override
        public String description() {
            return "Get some forecasting models, generic and quick.";
        }

        @Override
        public TimeseriesForecastingGuesser getGuesser(PredictionMLTask task, MemTable data) {
              // Returns the default subclass through the shared TimeseriesForecastingGuesser type;
              // the task must be a TimeseriesForecastingMLTask.
              return new DefaultTimeseriesForecastingGuesser((SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) task, data);
        }
    }
    
    
    /**
     * Differs from the default time series policy in its text and in building the statistical
     * guesser.
     */
    public static class TimeseriesForecastingStatisticalPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            return Collections.singletonList(BackendType.PY_MEMORY);
        }
        
        @Override
        public String analysisDefaultName() {
    		return "Time series modeling of {target} on {dataset}, using statistical models";
        }
        @Override
        public String name() {
            return "Statistical Models";
        }

        @Override
        public String thumbnail() {
            return "statistical";
        }

        @Override
        public String icon() {
        	return "dku-icon-modelize";
        }

        @Override
        public String description() {
            return "Start with statistical models only.";
        }

        @Override
        public TimeseriesForecastingGuesser getGuesser(PredictionMLTask task, MemTable data) {
            // Same cast as the other time series policies; only the concrete guesser class
            // changes.
            return new StatisticalTimeseriesForecastingGuesser((SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) task, data);
        }
    }

    /**
     * The deep learning variant of the time series policies, still limited to PY_MEMORY.
     */
    public static class TimeseriesForecastingDeepLearningPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            return Collections.singletonList(BackendType.PY_MEMORY);
        }
        
        @Override
        public String analysisDefaultName() {
    		return "Time series modeling of {target} on {dataset}, using deep learning models";
        }
        @Override
        public String name() {
            return "Deep Learning Models";
        }

        @Override
        public String thumbnail() {
            return "deep-learning";
        }

        @Override
        public String icon() {
        	return "dku-icon-deep-learning";
        }

        @Override
        public String description() {
            return "Start with deep learning models only.";
        }

        @Override
        public TimeseriesForecastingGuesser getGuesser(PredictionMLTask task, MemTable data) {
            // Builds the deep learning time series guesser from the same task and table.
            return new DeepLearningTimeseriesForecastingGuesser((SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) task, data);
        }
    }

    /**
     * The only shown policy whose task is cast to a multi-target type instead of a single-target
     * one.
     */
    public static class MultiTargetRegressionDefaultPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<BackendType> supportedBackends() {
            return Arrays.asList(BackendType.PY_MEMORY);
        }

        @Override
        public String analysisDefaultName() {
            return "Multi-target regression of {targets} on {dataset}";
        }
        @Override
        public String name() {
            return "Multi-target Regression";
        }

        @Override
        public String thumbnail() {
            return "quick-proto";
        }

        @Override
        public String icon() {
            return "dku-icon-api-connect";
        }

        @Override
        public String description() {
            return "Build a multi-target regression model.";
        }

        @Override
        public MultiTargetRegressionPredictionGuesser<?> getGuesser(PredictionMLTask task, MemTable data) {
            // The diamond lets the compiler infer the guesser's type argument, which matches the
            // wildcard return type.
            return new MultiTargetRegressionPredictionGuesser<>((MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) task, data);
        }
    }

}
