package com.daltetra.dip.spark.ml.prediction

import java.nio.file.Path

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.{DummyClippingMethod, DummyDroppingMethod}
import com.daltetra.dip.spark.SparkLocal
import com.daltetra.dip.spark.ml.ModelResources
import com.daltetra.dip.spark.ml.prediction.ensembles.{EnsembleModel, ProbaAverageEnsembler}
import com.daltetra.dip.spark.ml.preprocessing.DummyEncoder
import com.daltetra.scoring.builders.AlgorithmBuilding
import com.daltetra.scoring.builders.AlgorithmBuilding.AlgorithmType
import com.daltetra.scoring.linalg.SparseVector
import com.daltetra.scoring.models.ProbabilisticClassifier
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.classification.GBTClassifier
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.io.TempDir

/** The prediction jobs' models and encoders on Spark: probabilities, predictions and dummies */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PredictionModelsTest {
  @TempDir var dir: Path = _
  var ss: SparkSession = _

  @BeforeAll def start(): Unit = { SparkLocal.configure(); ss = SparkSession.builder().getOrCreate() }

  @AfterAll def stop(): Unit = ss.stop()

  @Test def gradientBoostingProbabilitiesAreTheLibrarysAlsoOnceExported(): Unit = {
    val rows = (0 until 40).map(i => (Vectors.dense(i.toDouble), if ((i >= 20) != (i % 7 == 0)) 1.0 else 0.0))
    val df = ss.createDataFrame(rows).toDF("features", "label")
    val gbt = new GBTClassifier().setMaxIter(5).setMaxDepth(2).setSeed(7L)
    val wrapped = new WrappedGBTClassifier(gbt).fit(df)
    val expected = wrapped.gbtModel.transform(df).select("probability").collect().map(_.getAs[Vector](0)(1))
    val actual = wrapped.transform(df).select("probability").collect().map(_.getAs[Vector](0)(1))
    assertTrue(expected.exists(p => p > 0.05 && p < 0.95), expected.toSeq.toString)
    assertArrayEquals(expected, actual, 1e-9)

    ModelResources.dump(dir.toFile, wrapped, List("x"), Some(List("no", "yes")))
    val exported = AlgorithmBuilding.GRADIENT_BOOSTING_CLASSIFIER.builder.importFrom(dir.toUri.toURL, AlgorithmType.PROBABILISTIC)
      .asInstanceOf[ProbabilisticClassifier]
    assertArrayEquals(expected, rows.map(r => exported.probabilities(new SparseVector(r._1.toArray)).get()(1)).toArray, 1e-9)
  }

  @Test def multiclassEnsemblePredictsTheMostProbableClassEvenForLargeMargins(): Unit = {
    // Class 1's margin is the first feature, class 2's the second, class 0's is 0
    val logit = new MulticlassLogisticRegressionModel(Vectors.dense(1.0, 0.0, 0.0, 1.0), 0.0).setNumClasses(3)
    val df = ss.createDataFrame(Seq((1, Vectors.dense(800.0, 0.0)), (2, Vectors.dense(0.0, 3.0)), (3, Vectors.dense(-5.0, -5.0)))).toDF("id", "features")
    val pipeline = new Pipeline().setStages(Array(logit)).fit(df)
    val ensemble = new EnsembleModel(Seq(pipeline), new ProbaAverageEnsembler()).setPredictionType(PredictionType.MULTICLASS)
    val out = ensemble.transform(df).select("id", "prediction", "probability").collect().map(r => r.getInt(0) -> (r.getDouble(1), r.getAs[Vector](2))).toMap
    assertEquals(Map(1 -> 1.0, 2 -> 2.0, 3 -> 0.0), out.mapValues(_._1).toMap)
    assertArrayEquals(Array(0.0, 1.0, 0.0), out(1)._2.toArray, 1e-9)
  }

  @Test def dummiesOfAllCategoriesDropOneOrKeepAllWithoutOthers(): Unit = {
    val df = ss.createDataFrame(Seq("a", "a", "a", "b", "b", "c").map(Tuple1(_))).toDF("c")
    def encoder(dropping: DummyDroppingMethod) = new DummyEncoder().setInputCol("c").setOutputCol("dummy_c").setDummyDroppingMethod(dropping)
      .setClippingMethod(DummyClippingMethod.MAX_NB_CATEGORIES).setMaxNbCategories(100).fit(df)
    val dropped = encoder(DummyDroppingMethod.DROP)
    assertEquals((Seq("a", "b"), false), (dropped.levels, dropped.withOthers))
    val kept = encoder(DummyDroppingMethod.NONE)
    assertEquals((Seq("a", "b", "c"), false), (kept.levels, kept.withOthers))
  }
}
