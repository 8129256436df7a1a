/*
 * Base for generated scoring models that load their metadata and prediction pipeline from
 * classpath resources and turn raw observations into typed prediction results. The shared
 * constructor finds a resource folder for the class and builds the coercion and normalization
 * metadata from it. Each nested subclass constructor then builds the pipeline for its task:
 * regression, multi-target regression, clustering, or one of three classification kinds. Callers
 * get a builder from observationBuilder, fill it, and pass the built Observation to predict, which
 * delegates to the pipeline and rewraps its result. scoreJsonStream runs the same cycle for each
 * line of a JSON-lines stream and writes one JSON result per non-blank input line.
 */
package com.daltetra.scoring.generated;

import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.daltetra.dss.shadelib.com.google.gson.GsonBuilder;
import com.daltetra.dss.shadelib.com.google.gson.stream.JsonReader;
import com.daltetra.scoring.ClassificationModel;
import com.daltetra.scoring.ClassificationResult;
import com.daltetra.scoring.Model;
import com.daltetra.scoring.MultiTargetRegressionResult;
import com.daltetra.scoring.Observation;
import com.daltetra.scoring.RegressionModel;
import com.daltetra.scoring.RegressionResult;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.ClusteringPipeline;
import com.daltetra.scoring.pipelines.ClusteringResult;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.MultiTargetRegressionPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationResult;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.util.RawObservation;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Scanner;

/**
 * The coercion, normalization, resource and pipeline fields are all transient, so serialized state
 * carries none of them, and readResolve rebuilds the instance instead.
 */
public abstract class AbstractGeneratedModel<T> implements Model<T>, Serializable {

    // Metadata used for coercing data types
    protected final transient Coercion coercion;

    // Metadata used for normalization
    protected final transient Normalization normalization;

    // Folder containing the model's resources
    protected final transient URL resources;

    public AbstractGeneratedModel() {
        // The folder sits next to the class and is named by the simple class name with an
        // underscore in front: for class Foo in package a.b the path is a/b/_Foo/, found through
        // the class's own loader.
        final String path = getClass().getPackage().getName().replace('.', '/') + "/_" + getClass().getSimpleName() + "/" ;
        this.resources = getClass().getClassLoader().getResource(path);
        try {
            // Both metadata objects are read from the same folder, and normalization also needs
            // the pipeline metadata. Any IOException here aborts construction as an
            // IllegalStateException, so no half-initialized model is returned.
            this.coercion = Build.coercion(this.resources);
            this.normalization = Build.normalization(this.resources, Build.pipelineMeta(this.resources));
        } catch (IOException e) {
            throw new IllegalStateException("Could not initialize model", e);
        }
    }

    @Override
    public Observation.Builder observationBuilder() {
        // Each call returns a new builder that shares this model's coercion and normalization, so
        // separate builders can be filled independently.
        return new ObservationBuilder.NormalizingCoercingBuilder(coercion, normalization);
    }

    /**
     * Java serialization calls this after reading the object. Every metadata field is transient
     * and would come back null, so it discards the read instance and returns one made by the
     * public no-argument constructor, which reloads everything from resources. Subclasses
     * therefore need an accessible no-argument constructor.
     */
    protected Object readResolve()
            throws ObjectStreamException {
        try {
            return getClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Error when de-serializing " + getClass().getCanonicalName(), e);
        }
    }


    public static class Regression extends AbstractGeneratedModel<RegressionResult> implements RegressionModel {

        protected final transient RegressionPipeline pipe;

        public Regression() {
            // super() must complete first because it sets resources, which the pipeline builder
            // reads.
            super();
            try {
                this.pipe = Build.regressionPipeline(resources);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }


        @Override
        public Try<RegressionResult> predict(Observation o) {
            // RawObservation.cast adapts the builder's Observation to the pipeline input. A
            // pipeline error is passed on as a failure that carries only its message.
            Try<com.daltetra.scoring.pipelines.RegressionResult> res = pipe.predict(RawObservation.cast(o));
            return res.isError() ? Try.failure(res.getMessage()) : Try.success(new Prediction.Regression(res.get().getPrediction()));
        }

    }

    public static class MultiTargetRegression extends AbstractGeneratedModel<MultiTargetRegressionResult> {

        protected final transient MultiTargetRegressionPipeline pipe;

        public MultiTargetRegression() {
            super();
            try {
                this.pipe = Build.multiTargetRegressionPipeline(resources);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }

        @Override
        public Try<MultiTargetRegressionResult> predict(Observation o) {
            // Same rewrapping as Regression.predict, but the pipeline returns the predictions for
            // all targets at once.
            Try<com.daltetra.scoring.pipelines.MultiTargetRegressionResult> res = pipe.getPredictionResults(RawObservation.cast(o));
            return res.isError() ? Try.failure(res.getMessage()) : Try.success(new Prediction.MultiTargetRegression(res.get().getPrediction()));
        }
    }

    public static class Clustering extends AbstractGeneratedModel<Prediction.Clustering> {

        protected final transient ClusteringPipeline pipe;

        public Clustering() {
            super();
            try {
                this.pipe = Build.clusteringPipeline(resources);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }

        @Override
        public Try<Prediction.Clustering> predict(Observation o) {
            Try<ClusteringResult> res = pipe.getPredictionResults(RawObservation.cast(o));
            // The result carries both the assigned cluster and the pipeline's anomaly score.
            return res.isError() ? Try.failure(res.getMessage()) : Try.success(new Prediction.Clustering(res.get().getPrediction(), res.get().anomalyScore));
        }
    }

    /**
     * Subclasses supply their pipeline through getPipeline, and the class count and labels are
     * read from it.
     */
    public static abstract class Classification extends AbstractGeneratedModel<ClassificationResult> implements ClassificationModel {

        protected abstract ClassificationPipeline getPipeline();

        @Override
        public int getNumClasses() {
            return getPipeline().getClasses().length;
        }

        @Override
        public Collection<String> getClassLabels() {
            // Arrays.asList gives a fixed-size list view over the pipeline's class array, in the
            // pipeline's class order.
            return Arrays.asList(getPipeline().getClasses());
        }

    }


    public static class NPClassification extends Classification {

        protected final transient NonProbabilisticClassificationPipeline pipe;

        public NPClassification() {
            super();
            try {
                this.pipe = Build.nonProbabilisticClassificationPipeline(resources);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }

        @Override
        protected ClassificationPipeline getPipeline() {
            return this.pipe;
        }

        @Override
        public Try<ClassificationResult> predict(Observation o) {
            Try<NonProbabilisticClassificationResult> res = pipe.predict(RawObservation.cast(o));
            return res.isError() ? Try.failure(res.getMessage()) : Try.success(new Prediction.NPClassification(res.get().getPrediction()));
        }

    }


    /**
     * Marks the probabilistic kinds so that scoreJsonStream can add a class-label mapping to their
     * output.
     */
    static abstract class PClassification extends Classification {
    }


    public static class BPClassification extends PClassification {

        protected final transient BinaryProbabilisticPipeline pipe;

        public BPClassification() {
            super();
            try {
                this.pipe = Build.binaryProbabilisticPipeline(resources, (Double) null);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }

        @Override
        protected ClassificationPipeline getPipeline() {
            return this.pipe;
        }

        @Override
        public Try<ClassificationResult> predict(Observation o) {
            Try<com.daltetra.scoring.pipelines.ClassificationResult> res = pipe.getPredictionResults(RawObservation.cast(o));
            // Keeps both the predicted class and the per-class probabilities.
            return res.isError() ? Try.failure(res.getMessage()) : Try.success(new Prediction.PClassification(res.get().getPrediction(), res.get().getProbabilities()));
        }

    }


    public static class MPClassification extends PClassification {

        protected final transient MulticlassProbabilisticPipeline pipe;

        public MPClassification() {
            super();
            try {
                this.pipe = Build.multiclassProbabilisticPipeline(resources);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }

        @Override
        protected ClassificationPipeline getPipeline() {
            return this.pipe;
        }

        @Override
        public Try<ClassificationResult> predict(Observation o) {
            Try<com.daltetra.scoring.pipelines.ClassificationResult> res = pipe.getPredictionResults(RawObservation.cast(o));
            // Same conversion as BPClassification; only the pipeline differs.
            return res.isError() ? Try.failure(res.getMessage()) : Try.success(new Prediction.PClassification(res.get().getPrediction(), res.get().getProbabilities()));
        }

    }


    /**
     * Works line by line until the input ends, so output stays in input order. A parse or
     * prediction error on one line does not stop the next line. out must be non-null, while err
     * may be null to suppress stack traces.
     */
    public void scoreJsonStream(InputStream in, PrintStream out, PrintStream err) {
        final Gson gson = new GsonBuilder().create();
        final Scanner input = new Scanner(in);
        while (input.hasNextLine()) {
            String line = input.nextLine();
            // Blank or whitespace-only lines produce no output line at all.
            if (line.trim().isEmpty()) {
                continue;
            }
            String output;
            try {
                final JsonReader reader = new JsonReader(new StringReader(line));
                // Workaround to make parser accept NaN & infinity values
                reader.setLenient(true);
                // Each line must hold a single JSON object; anything else throws and becomes a
                // failure result.
                reader.beginObject();
                // A fresh builder for each line keeps values from one record out of the next.
                final Observation.Builder obsBuilder = observationBuilder();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (reader.peek()) {
                        case NUMBER:
                            // Numbers are passed as doubles only for numeric columns, otherwise as strings
                            if (Boolean.TRUE.equals(coercion.isNumeric(name))) {
                                obsBuilder.with(name, reader.nextDouble());
                            } else {
                                obsBuilder.with(name, reader.nextString());
                            }
                            break;
                        case STRING:
                            obsBuilder.with(name, reader.nextString());
                            break;
                        case BOOLEAN:
                            // Booleans become the strings "true" or "false".
                            obsBuilder.with(name, Boolean.toString(reader.nextBoolean()));
                            break;
                        case NULL:
                            // An explicit null is recorded for the column, then the null token is
                            // consumed so the reader can move on.
                            obsBuilder.with(name, (String) null);
                            reader.nextNull();
                            break;
                        default:
                            // Nested arrays and objects are skipped, so those columns are never
                            // set.
                            reader.skipValue();
                    }
                }
                // endObject checks that the object closes, so prediction runs only after the whole
                // line has parsed.
                reader.endObject();
                Try<? extends T> result = predict(obsBuilder.build());
                // For probabilistic classifiers, a successful result is rewrapped together with
                // the pipeline's class labels. Failures and all other model kinds are serialized
                // as the Try itself.
                if (this instanceof AbstractGeneratedModel.PClassification && result.isSuccess()) {
                    output = gson.toJson(Try.success(new Prediction.PClassificationWithMap(((Prediction.PClassification)result.get()),
                                                                                           ((Classification)this).getPipeline().getClasses())));
                } else {
                    output = gson.toJson(result);
                }
            } catch (Exception e) {
                // Any exception from parsing or prediction becomes a failure holding only the
                // exception's message; the full stack trace goes to err when one is given.
                output = gson.toJson(Try.failure(e.getMessage()));
                if (err != null) {
                    e.printStackTrace(err);
                }
            }
            out.println(output);
        }
    }

}
