/*
 * Gathers the configured input columns into one ML vector column appended to each row. transform
 * casts non-double numeric and boolean columns to double, packs every input into a struct and
 * passes each row to a dense or sparse assembler UDF, chosen by the dense param. transformSchema
 * rejects unsupported input types and declares the output column as an ML vector. reportFeatures
 * records the output's features as the join of the inputs' features.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat._
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.daltetra.defaultUid
import com.daltetra.dip.spark.ml._
import com.daltetra.dip.spark.compat.{MLVectorUDT => VectorUDT}
import org.apache.spark.ml.param._
import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

class VectorAssembler(override val uid: String = defaultUid("VectorAssembler"))
  extends Transformer with HasInputCols with HasOutputCol with Interpretable {

  override def copy(extra: ParamMap): VectorAssembler = defaultCopy(extra)

  /**
    * Param for whether the assembled output is a dense vector.
    * @group param
    */
  val dense: Param[Boolean] = new Param[Boolean](this, "dense", "if true, use a dense vector (i.e. an array)")
  // Unless set, rows are assembled with the sparse assembler.
  setDefault(dense -> false)
  def setDense(value: Boolean): this.type = set(dense, value)
  def isDense: Boolean = $(dense)

  override def transform(dataset: DataFrameLike): DataFrame = {
    val schema = dataset.schema

    // Double and vector columns pass through unchanged. Other numeric and boolean columns are cast
    // to double under an alias built from the column name and uid, so an int column "age" becomes
    // a double column. Any other type matches no case and throws a MatchError.
    val args = $(inputCols).map { c =>
      schema(c).dataType match {
        case DoubleType =>
          dataset(c).as(c)
        case _: VectorUDT =>
          dataset(c).as(c)
        case _: NumericType | BooleanType =>
          dataset(c).cast(DoubleType).as(s"__dku_${c}_double_${uid}")
      }
    }

    val assembleFunc = if ($(dense)) {
      udf { r: Row =>
        org.apache.spark.daltetra.assembleDense(if (r == null) Seq.empty else r.toSeq)
      }
    } else {
      udf { r: Row =>
        org.apache.spark.daltetra.assembleSparse(if (r == null) Seq.empty else r.toSeq)
      }
    }

    // With no input columns, a null literal is passed instead of a struct, and the UDF assembles
    // it from an empty sequence.
    val toAssemble = if (args.isEmpty) lit(null) else struct(args: _*)
    dataset.select(col("*"), assembleFunc(toAssemble).as($(outputCol)))
  }

  override def transformSchema(schema: StructType): StructType = {
    val inputColNames = $(inputCols)
    for ((name, dt) <- inputColNames.map(name => (name, schema(name).dataType))) {
      dt match {
        case _: NumericType | BooleanType =>
        case _: VectorUDT =>
        case _ =>
          throw new IllegalArgumentException(s"Data type $dt (column $name) is not supported.")
      }
    }
    addOutputColumns(schema, $(outputCol) -> mlVectorType)
  }

  override def reportFeatures(features: FeaturesMap): FeaturesMap = {
      features + (getOutputCol -> Features.join(getInputCols.map(features): _*))
  }

  override def toString = {
    s"VectorAssembler(in=${getInputCols.mkString(",")}, out=$getOutputCol, dense=$isDense)"
  }
}
