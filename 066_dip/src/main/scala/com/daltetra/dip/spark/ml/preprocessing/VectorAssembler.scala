/*
 * A Spark ML transformer that copies chosen elements of a vector column into new double columns,
 * one for each entry of an index-to-name map, while keeping every existing column. transformSchema
 * checks that the input is a vector and declares the added columns.
 */
package com.daltetra.dip.spark.ml.preprocessing

import org.apache.spark.ml._
import org.apache.spark.ml.daltetra.defaultUid
import com.daltetra.dip.spark.compat.{MLVectorUDT => VectorUDT}
import org.apache.spark.ml.param._
import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

import com.daltetra.dip.spark.compat.{DataFrameLike,MLVector}
import com.daltetra.dip.spark.ml.{HasInputCol, addOutputColumns}

class VectorSplitter(override val uid: String = defaultUid("VectorSplitter")) extends Transformer
    with HasInputCol {

  /**
   * Sets both params at construction, so transform can run with no further setter calls.
   */
  def this(inputCol: String, outputMap: Map[Int, String]) = {
    this()
    setInputCol(inputCol)
    setOutputMap(outputMap)
  }

  override def copy(extra: ParamMap): VectorSplitter = defaultCopy(extra)

  override def toString(): String = {
    s"VectorSplitter(col=$getInputCol)"
  }

  /**
   * For example, Map(0 -> "x", 2 -> "z") adds column x holding v(0) and column z holding v(2).
   */
  val outputMap = new Param[scala.collection.Map[Int, String]](this, "outputMap", "Map of indices -> output column name")

  def setOutputMap(value: scala.collection.Map[Int, String]): this.type = set(outputMap, value)
  def getOutputMap: scala.collection.Map[Int, String] = $(outputMap)

  /**
   * Each map entry gets its own UDF that reads one index. Putting col("*") first places the
   * original columns ahead of the new ones.
   */
  override def transform(dataset: DataFrameLike): DataFrame = {
    val input = dataset($(inputCol))
    val outMap = $(outputMap)

    dataset.schema

    // Keep all existing columns and add one column per extracted vector index
    val extracts : Seq[Column] = Seq(col("*")) ++ { for ((i, c) <- outMap)
      yield udf { (v : MLVector) => v(i) }.apply(input).as(c)
    }
    dataset.select(extracts:_*)
  }

  override def transformSchema(schema: StructType): StructType = {
    val input = $(inputCol)
    require(schema(input).dataType.isInstanceOf[VectorUDT],
      s"Input column ($input) should be a Vector, but is ${schema(input).dataType}")

    // Every added column is typed DoubleType, because v(i) yields a Double.
    val toAdd = $(outputMap).values.map { s =>
      s -> DoubleType
    }

    return addOutputColumns(schema, toAdd.toSeq :_*)
  }
}
