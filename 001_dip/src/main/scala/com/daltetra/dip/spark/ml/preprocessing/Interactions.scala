/*
 * Adds interaction features to Spark ML datasets through three estimator and model pairs. The
 * first multiplies two numeric columns and can standardize the product. The second places a
 * numeric value in the vector slot of its row's category. The third one-hot encodes the most
 * frequent pairs of two categorical columns. Each fit learns values from the data, then copyValues
 * passes the estimator's params to the model it builds. The model's transform appends the column
 * named by outputColumn, and reportFeatures registers that column's feature names.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.ml._
import org.apache.spark.ml._
import org.apache.spark.ml.param._
import org.apache.spark.ml.util._
import org.apache.spark.mllib.linalg.VectorUDT
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import com.daltetra.dip.spark.compat._

object Interactions {

  /**
   * Each param trait below derives this name from its column params.
   */
  trait WithOutputColumn {
    def outputColumn: String
  }

  trait TwoInputColumns extends Params {

    /**
     * Neither column param has a default, so reading it through $ throws until it is set.
     */
    private val column1 = new Param[String](this, "column1", "first column of interaction")

    def setColumn1(s: String): this.type = set(column1, s)
    def getColumn1: String = $(column1)

    private val column2 = new Param[String](this, "column2", "second column of interaction")

    def setColumn2(s: String): this.type = set(column2, s)
    def getColumn2: String = $(column2)
  }

  trait NumericalInteractionModelParams extends TwoInputColumns with WithOutputColumn {
    private val rescale = new Param[Boolean](this, "rescale", "rescale output")
    // Defaults to true, so fit standardizes the product unless told otherwise.
    setDefault(rescale, true)

    def setRescale(b: Boolean): this.type = set(rescale, b)
    def getRescale: Boolean = $(rescale)

    /**
     * Lazy, so it is fixed at first access: columns "a" and "b" give "interaction:a:b", and later
     * setters do not change it.
     */
    lazy val outputColumn = "interaction:" + getColumn1 + ":" + getColumn2

    def transformSchema(schema: StructType): StructType = {
      addOutputColumns(schema, (outputColumn -> DoubleType) )
    }
  }

  class NumericalInteraction(override val uid: String = Identifiable.randomUID("numerical_interaction")) extends Estimator[NumericalInteractionModel] with NumericalInteractionModelParams {
    // Mean and inverse standard deviation of the product of the two columns
    private def computeRescaling(dataset: DataFrameLike) = {
      // An ungrouped agg yields exactly one row, so collect()(0) holds the mean of the product and
      // the mean of its square from a single pass.
      val row = dataset.select(dataset(getColumn1).multiply(dataset(getColumn2)).as("prod")).agg(avg("prod").as("avg"), avg(col("prod").multiply(col("prod"))).as("ss")).rdd.collect()(0)
      // The variance is ss - av*av. For products 1, 2 and 3 this gives av 2 and ss 14/3, so the
      // variance is 2/3 and invScale is about 1.2247. A constant product gives 1/0, which is
      // Infinity.
      val (av, ss) = (row.getAs[Double]("avg"), row.getAs[Double]("ss"))
      (av, 1.0 / math.sqrt(ss - av * av))
    }
    override def fit(dataset: DataFrameLike): NumericalInteractionModel = {
      // The pair (0.0, 1.0) leaves values unchanged, so the model still works if rescale is
      // switched on later.
      val (shift, invScale) = if (getRescale) computeRescaling(dataset) else (0.0, 1.0)
      // copyValues gives the model the estimator's column and rescale settings, so both derive the
      // same outputColumn.
      copyValues(new NumericalInteractionModel(uid, shift, invScale).setParent(this))
    }
    override def copy(extra: ParamMap): Estimator[NumericalInteractionModel] = defaultCopy(extra)
  }

  class NumericalInteractionModel(override val uid: String, val shift: Double, val invScale: Double) extends Model[NumericalInteractionModel] with NumericalInteractionModelParams with Interpretable {
    override def copy(extra: ParamMap): NumericalInteractionModel = defaultCopy(extra)

    override def transform(dataset: DataFrameLike): DataFrame = {
      // If a column with this name already exists, withColumn replaces it.
      val withInteraction = dataset.withColumn(outputColumn, dataset(getColumn1).multiply(dataset(getColumn2)))
      if (getRescale) {
        // Rebuilds every column in its original order and standardizes only the output. With shift
        // 2 and invScale 1.2247, a product of 3 becomes 1.2247.
        withInteraction.select(
          withInteraction.columns.map {
            case c if c == outputColumn => withInteraction(c).minus(shift).multiply(invScale).as(outputColumn)
            case c => withInteraction(c).as(c)
          }: _*
        )
      } else {
        withInteraction
      }
    }

    override def reportFeatures(features: FeaturesMap): FeaturesMap = {
      features + (outputColumn -> new ColumnFeatures(outputColumn))
    }
  }

  trait NumCatInteractionParams extends Params with WithOutputColumn {

    /**
     * This param has no default, so maxFeatures must be set before fit.
     */
    private val maxFeatures = new Param[Int](this, "maxFeatures", "maximum dummies to generate")
    def setMaxFeatures(i: Int): this.type = set(maxFeatures, i)
    def getMaxFeatures: Int = $(maxFeatures)

    private val numericColumn = new Param[String](this, "numericColumn", "numeric column of interaction")
    def setNumericColumn(s: String): this.type = set(numericColumn, s)
    def getNumericColumn: String = $(numericColumn)

    private val categoricalColumn = new Param[String](this, "categoricalColumn", "cat column of interaction")
    def setCategoricalColumn(s: String): this.type = set(categoricalColumn, s)
    def getCategoricalColumn: String = $(categoricalColumn)

    lazy val outputColumn = "interaction:" + getNumericColumn + ":" + getCategoricalColumn

    def transformSchema(schema: StructType): StructType = {
      addOutputColumns(schema, (outputColumn -> new VectorUDT()) )
    }
  }

  class NumCatInteraction(override val uid: String = Identifiable.randomUID("num_cat_interaction")) extends Estimator[NumCatInteractionModel] with NumCatInteractionParams {
    /**
     * Keeps the maxFeatures most frequent category values. The sort does not order tied counts, so
     * ties at the cutoff may resolve either way.
     */
    def computeLevels(dataset: DataFrameLike): List[String] = {
      dataset
        .groupBy(getCategoricalColumn)
        .count()
        .sort(col("count").desc)
        .take(getMaxFeatures)
        .map(_.getAs[String](getCategoricalColumn))
        .toList
    }

    override def fit(dataset: DataFrameLike): NumCatInteractionModel = {
      // The order of the levels list fixes each level's vector index in the model.
      copyValues(new NumCatInteractionModel(uid, computeLevels(dataset)).setParent(this))
    }

    override def copy(extra: ParamMap): Estimator[NumCatInteractionModel] = defaultCopy(extra)
  }

  class NumCatInteractionModel(override val uid: String, val levels: List[String]) extends Model[NumCatInteractionModel] with NumCatInteractionParams with Interpretable {
    override def copy(extra: ParamMap): NumCatInteractionModel = defaultCopy(extra)

    /**
     * Each name lines up with the vector index of its level, for example "interaction:x:c:red" for
     * the first level.
     */
    lazy val getFeatureNames = new ListFeatures(levels.map(outputColumn + ":" + _))

    override def reportFeatures(features: FeaturesMap): FeaturesMap = {
      features + (outputColumn -> getFeatureNames)
    }

    override def transform(dataset: DataFrameLike): DataFrame = {
      // Each level maps to its position, which is its frequency rank.
      val levelMap = levels.zipWithIndex.toMap
      val size = levels.size
      val vectorizer = udf { (n: Double, s: String) =>
        // With levels red and blue, the row (2.5, "blue") gives a size-2 vector holding 2.5 at
        // index 1. An unseen category gives an all-zero vector of the same size.
        MLVectors.sparse(size, if (levelMap.contains(s)) Seq((levelMap(s), n)) else Seq())
      }
      dataset.withColumn(outputColumn, vectorizer(dataset(getNumericColumn), dataset(getCategoricalColumn)))
    }
  }

  trait CategoricalInteractionParams extends Params with TwoInputColumns with WithOutputColumn {
    private val maxFeatures = new Param[Int](this, "maxFeatures", "maximum dummies to generate")
    def setMaxFeatures(i: Int): this.type = set(maxFeatures, i)
    def getMaxFeatures: Int = $(maxFeatures)

    lazy val outputColumn: String = "interaction:" + getColumn1 + ":" + getColumn2

    def transformSchema(schema: StructType): StructType = {
      addOutputColumns(schema, (outputColumn -> new VectorUDT()) )
    }
  }

  class CategoricalInteraction(override val uid: String = Identifiable.randomUID("categorical_interaction")) extends Estimator[CategoricalInteractionModel] with CategoricalInteractionParams {
    /**
     * Counts pairs of values jointly, so a pair kept here can mix values that are rare on their
     * own.
     */
    def computeLevels(dataset: DataFrameLike): List[(String, String)] = {
      dataset
        .groupBy(getColumn1, getColumn2)
        .count()
        .sort(col("count").desc)
        .take(getMaxFeatures)
        .map(r => (r.getAs[String](getColumn1), r.getAs[String](getColumn2)))
        .toList
    }

    override def fit(dataset: DataFrameLike): CategoricalInteractionModel = {
      copyValues(new CategoricalInteractionModel(uid, computeLevels(dataset)).setParent(this))
    }

    override def copy(extra: ParamMap): Estimator[CategoricalInteractionModel] = defaultCopy(extra)
  }

  class CategoricalInteractionModel(override val uid: String, val levels: List[(String, String)]) extends Model[CategoricalInteractionModel] with CategoricalInteractionParams with Interpretable {
    override def copy(extra: ParamMap): CategoricalInteractionModel = defaultCopy(extra)

    /**
     * Each name appends both values, for example "interaction:a:b:x:y".
     */
    lazy val getFeatureNames = new ListFeatures(levels.map { case (s1, s2) => outputColumn + ":" + s1 + ":" + s2 })

    override def reportFeatures(features: FeaturesMap): FeaturesMap = {
      features + (outputColumn -> getFeatureNames)
    }

    override def transform(dataset: DataFrameLike): DataFrame = {
      val levelMap = levels.zipWithIndex.toMap
      val size = levels.size
      val vectorizer = udf { (s1: String, s2: String) =>
        // With levels (x,y) and (x,z), the row ("x","z") gives 1.0 at index 1. Any pair not in the
        // list gives an empty vector of size 2.
        MLVectors.sparse(size, if (levelMap.contains((s1, s2))) Seq((levelMap((s1, s2)), 1.0)) else Seq())
      }
      dataset.withColumn(outputColumn, vectorizer(dataset(getColumn1), dataset(getColumn2)))
    }
  }

}
