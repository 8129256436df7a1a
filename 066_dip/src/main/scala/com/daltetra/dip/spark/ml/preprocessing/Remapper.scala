/*
 * Converts one column between string keys and numeric codes using a map held as a Spark ML param.
 * Remapper turns each value into the Double of its mapped Int, and ReverseRemapper turns numbers
 * back into strings. Both select every column and replace the input column in place under its own
 * name, so column order is kept. The map must be set through the auxiliary constructor or setMap
 * before transform, since the default empty map fails every row in Remapper and yields only nulls
 * in ReverseRemapper.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.{HasInputCol, Interpretable}
import org.apache.spark.ml.daltetra.defaultUid
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.Transformer
import org.apache.spark.sql.types.{DoubleType, NumericType, StringType, StructType}
import org.apache.spark.sql.functions._

/**
 * Remap values in a column to numerical values given the mapping in `map`.
 * Throws an exception for unmapped input values.
 */
class Remapper(
    override val uid: String)
  extends Transformer
  with HasInputCol
  with Interpretable {

  /**
   * Keys are compared as strings, so non-string input is matched by its toString form.
   */
  val map = new Param[Map[String, Int]](this, "map", "Mapping string -> int")
  setDefault(map -> Map.empty)

  def this(inputCol: String, map: Map[String, Int], uid: String = defaultUid("Remapper")) = {
    this(uid)
    setInputCol(inputCol)
    setMap(map)
  }
  override def copy(extra: ParamMap): Remapper = defaultCopy(extra)

  def setMap(value: Map[String, Int]): Remapper = set(map, value)
  def getMap: Map[String, Int] = $(map)

  override def transform(dataset: DataFrameLike) = {
    val input = $(inputCol)
    val mapping = $(map)
    // With map a -> 0, b -> 1, the value "b" gives 1.0 and a numeric 3 looks up "3". A missing key
    // throws, and because the UDF runs lazily the error appears when rows are computed, not when
    // transform is called.
    val f = udf { (value: Any) =>
      mapping.get(value.toString).map(_.toDouble)
              .getOrElse(throw new IllegalArgumentException(s"Unmapped target value '$value' in map: ${mapping.toString()}"))
    }
    dataset.select(dataset.columns.map { c =>
      if (c == input) f(dataset(c)).as(c) else dataset(c)
    }: _*)
  }

  /**
   * Only the input column changes, to a nullable Double, and the other fields pass through
   * untouched.
   */
  override def transformSchema(schema: StructType) = {
    val input = $(inputCol)
    schema.copy(fields = schema.fields.map { f =>
      if (f.name == input) {
        f.copy(dataType = DoubleType, nullable = true)
      } else f
    })
  }

  override def toString = s"Remapper(col=$getInputCol)"
}

/**
 * Reverse mapping to map values into string.
 * Unmapped input values become null.
 */
class ReverseRemapper(
    override val uid: String)
  extends Transformer
  with HasInputCol
  with Interpretable {

  val map = new Param[Map[Int, String]](this, "map", "Reverse mapping int -> string")
  setDefault(map -> Map.empty)

  def this(inputCol: String, map: Map[Int, String], uid: String = defaultUid("ReverseRemapper")) = {
    this(uid)
    setInputCol(inputCol)
    setMap(map)
  }
  override def copy(extra: ParamMap): ReverseRemapper = defaultCopy(extra)

  def setMap(value: Map[Int, String]): ReverseRemapper = set(map, value)
  def getMap: Map[Int, String] = $(map)

  override def transform(dataset: DataFrameLike) = {
    val input = $(inputCol)
    val mapping = $(map)
    // The index is truncated by intValue, so 2.7 looks up 2, and a missing key gives null rather
    // than an error.
    val f = udf { (index: Number) =>
      mapping.getOrElse(index.intValue(), null)
    }
    dataset.select(dataset.columns.map { c =>
      if (c == input) f(dataset(c)).as(c) else dataset(c)
    }: _*)
  }

  override def transformSchema(schema: StructType) = {
    val input = $(inputCol)
    // Rejects non-numeric input at schema time, before any rows run.
    require(schema(input).dataType.isInstanceOf[NumericType], s"${input}should be of numeric type")
    schema.copy(fields = schema.fields.map { f =>
      if (f.name == input) {
        f.copy(dataType = StringType, nullable = true)
      } else f
    })
  }

  override def toString = s"ReverseRemapper(col=$getInputCol)"
}
