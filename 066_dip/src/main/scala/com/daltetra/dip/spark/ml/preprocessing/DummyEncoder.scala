/*
 * One-hot encodes a categorical column into sparse vectors. Fitting turns every value into a
 * string, with null and empty both becoming "N/A", counts each distinct value, and keeps the most
 * frequent ones up to safetyMax. It then clips that list by the chosen method and decides whether
 * to add an "__Others__" slot or to drop one level. The fitted model looks up each row's value
 * among the kept levels and sets that position to 1.0. Parameters pass from the estimator to the
 * model through copyValues.
 */
package com.daltetra.dip.spark.ml.preprocessing

import org.apache.spark.ml.param._
import org.apache.spark.ml._
import com.daltetra.dip.spark.compat.{DataFrameLike, MLVectors, mlVectorType}
import org.apache.spark.sql._
import org.apache.spark.sql.types._
import com.daltetra.dip.spark.ml._
import org.apache.spark.sql.functions._
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.{DummyClippingMethod, DummyDroppingMethod}
import org.apache.spark.ml.daltetra.defaultUid

trait DummyEncodingParams extends HasInputCol with HasOutputCol {
    val clippingMethod = new Param[DummyClippingMethod](this, "clipping_method", "Dummy clipping method")
    def setClippingMethod(value: DummyClippingMethod) : this.type = set(clippingMethod, value)
    def getClippingMethod : DummyClippingMethod = $(clippingMethod)

    val maxNbCategories = new Param[Int](this, "maxFeatures", "Maximum number of dummies to create")
    def setMaxNbCategories(value: Int) : this.type = set(maxNbCategories, value)
    def getMaxNbCategories: Int = $(maxNbCategories)

    val cumulativeProportion = new Param[Double](this, "cumulative_proportion", "Cumulative proportion of samples to be kept")
    def setCumulativeProportion(value: Double) : this.type = set(cumulativeProportion, value)
    def getCumulativeProportion: Double = $(cumulativeProportion)

    val minSamples = new Param[Int](this, "min_samples", "Minimum samples to be a dummy")
    def setMinSamples(value: Int) : this.type = set(minSamples, value)
    def getMinSamples: Int = $(minSamples)

    val dummyDroppingMethod = new Param[DummyDroppingMethod](this, "dummy_drop", "Dummy dropping method")
    def setDummyDroppingMethod(value: DummyDroppingMethod) : this.type = set(dummyDroppingMethod, value)
    def getDummyDroppingMethod: DummyDroppingMethod = $(dummyDroppingMethod)

    val safetyMax = new Param[Int](this, "safety_max", "Max categories for safety")
    def setSafetyMax(v : Int) : this.type = set(safetyMax, v)
    def getSafetyMax = $(safetyMax)
    // Only safetyMax has a default, so the other params must be set before fit reads them.
    setDefault(safetyMax, 100000)
}

object DummyEncoding {
    /**
     * Null and the empty string fall into the single "N/A" category, so missing values become an
     * ordinary level.
     */
    def stringify(a : Any) = if (a == null || "" == a) "N/A" else a.toString
}

class DummyEncoder(override val uid : String = defaultUid("DummyEncoder")) extends Estimator[DummyEncodingModel] with DummyEncodingParams {

    override def fit(dataset: DataFrameLike): DummyEncodingModel = {

        val in = $(inputCol)

        val normalizer = udf { a : String => DummyEncoding.stringify(a)}

        val normalized = dataset.select(normalizer(dataset(in).cast(StringType)).as(in))

        // Counts rows per normalized value, producing (value, count) pairs keyed by the input
        // column's name.
        val qual = normalized.groupBy(in).agg(normalized(in), count("*").as("__dku_nb")).rdd.map(row => row.getAs[String]($(inputCol)) -> row.getAs[Long]("__dku_nb"))

        // Sorts by descending count and keeps at most safetyMax categories, so every clipping
        // method sees only this head of the list.
        val values = qual.sortBy(-_._2).take($(safetyMax))

        val nTaken = $(clippingMethod) match {
            case DummyClippingMethod.MAX_NB_CATEGORIES =>
                math.min($(maxNbCategories), values.length)
            case DummyClippingMethod.MIN_SAMPLES =>
                // The list is sorted in descending order, so takeWhile stops at the first category
                // below minSamples and counts the categories before it.
                values.takeWhile(_._2 >= $(minSamples)).length
            case DummyClippingMethod.CUMULATIVE_PROPORTION =>
                val total = values.view.map(_._2).sum
                // Example: counts [50,30,15,5] with proportion 0.75 give limit 25, and the tail
                // sums are [5,20,45,100]. Two of them stay below 25, so two categories are dropped
                // and nTaken is 2.
                val limit = (total * (1.0 - $(cumulativeProportion))).toLong
                // Count the least frequent categories whose cumulated counts stay below the limit
                val dropped = values.view.map(_._2).reverse.scanLeft(0L)(_ + _).drop(1).takeWhile(_ < limit).size
                values.length - dropped
        }

        val shouldDrop = ($(dummyDroppingMethod) == DummyDroppingMethod.DROP)

        val (withOthers, names) = {
            // If we are going to take everything anyway, let's drop some dummies in case of dropping
            val rawNames = if (nTaken == values.length && shouldDrop) {
                // With every category kept and dropping requested, the least frequent category is
                // left out to serve as the reference level. If there is only one category, nothing
                // remains.
                values.take(nTaken-1)
            } else {
                values.take(nTaken)
            }

            // Default to others unless it's explicitly set to drop or there is universal coverage
            val useOthers = (!shouldDrop && nTaken != values.length)

            // "__Others__" is appended last, which is why the model sends unmatched values to
            // index size - 1.
            if (useOthers) {
                (true, rawNames.map(_._1.toString) :+ "__Others__")
            } else {
                (false, rawNames.map(_._1.toString))
            }
        }

        // Reached when MIN_SAMPLES keeps nothing, or when DROP leaves out the only category.
        if (names.isEmpty) {
            throw new IllegalArgumentException("Feature %s had all its dummies discarded. Please change dummification parameters.".format($(inputCol)))
        } else {
            copyValues(new DummyEncodingModel(names.toIndexedSeq, withOthers, uid).setParent(this))
        }
    }

    override def copy(extra: ParamMap): Estimator[DummyEncodingModel] = defaultCopy(extra)

    override def transformSchema(schema : StructType) = {
        addOutputColumns(schema, ($(outputCol) -> mlVectorType))
    }

    override def toString() = "DummyEncoder(col=%s)".format(getInputCol)
}

class DummyEncodingModel(val levels : IndexedSeq[String], val withOthers : Boolean, override val uid : String = defaultUid("DummyEncoder")) extends Model[DummyEncodingModel] with DummyEncodingParams with Interpretable {

    /**
     * Maps each kept level name to its position in the output vector.
     */
    val indexMapper = levels.zipWithIndex.toMap

    val size = levels.size

    def getIndex(a: Any) = {
        // Unmatched values get the last index whether or not an others slot exists.
        indexMapper.getOrElse(DummyEncoding.stringify(a), size - 1)
    }

    @transient
    lazy val vectorizer = {
        if (withOthers) {
            // Example: for levels [a, b, __Others__], an unseen "z" maps to index 2 and gives a
            // size-3 vector with 1.0 at position 2.
            udf { s : Any => MLVectors.sparse(size, indexMapper.get(DummyEncoding.stringify(s)).orElse(Some(size - 1)).map(_ -> 1.0).toSeq) }
        } else {
            // Without an others slot, an unseen or dropped value yields an all-zero vector of
            // length size.
            udf { s : Any => MLVectors.sparse(size, indexMapper.get(DummyEncoding.stringify(s)).map(_ -> 1.0).toSeq) }
        }
    }

    override def copy(extra: ParamMap): DummyEncodingModel = defaultCopy(extra)

    override def transform(dataset: DataFrameLike): DataFrame = {
        dataset.withColumn($(outputCol), vectorizer(dataset($(inputCol))))
    }

    override def transformSchema(schema: StructType): StructType = {
        addOutputColumns(schema, ($(outputCol) -> mlVectorType))
    }

    override def reportFeatures(features: FeaturesMap): FeaturesMap = {
        // Takes the first name reported upstream for the input column, falling back to the column
        // name itself.
        val ft = features.get(getInputCol).flatMap(_.lift(0)).getOrElse(getInputCol)
        val prefix = "dummy:" + ft + ":"
        // Each level becomes one feature, for example "dummy:color:red", in vector order.
        features + (getOutputCol -> ListFeatures(levels.toList.map(prefix + _)))
    }

    override def toString() = "DummyEncodingModel(col=%s)".format(getInputCol)
}
