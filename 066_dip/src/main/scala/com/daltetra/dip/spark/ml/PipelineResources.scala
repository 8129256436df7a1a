/*
 * Plain immutable records for pipeline settings; as case classes they compare by content and
 * support copy with changed fields. Nothing here computes or validates, and no check ties the
 * lengths of the lists within one record together.
 */
package com.daltetra.dip.spark.ml

case class DummyDetails(with_others: Boolean, levels: IndexedSeq[String])

case class DummyData(details: Map[String, DummyDetails])

case class ImputeData(
    cat_columns: List[String], num_columns: List[String],
    cat_values: List[String], num_values: List[Double]
)

case class UnfoldVectorData(vector_lengths: Map[String, Int])

case class RescalerData(columns: List[String], shifts: List[Double], inv_scales: List[Double])

case class FlaggerData(columns: List[String], output_names: List[String])

case class HashingData(columns: List[String], num_features: List[Int], origin: String, stop_words: List[List[String]])

case class ImpactData(columns: List[String], outputNames: List[List[String]], levels: List[List[String]], encodings: List[List[List[Double]]], defaults: List[List[Double]])

case class OnlyColumnsData(columns: List[String])

case class NumNumData(
  column_1: List[String], column_2: List[String],
  rescale: List[Boolean], shift: List[Double], inv_scale: List[Double]
)

case class NumCatData(num: List[String], cat: List[String], values: List[List[String]])

case class CatCatData(column_1: List[String], column_2: List[String], values: List[List[List[String]]])

/**
 * T is unconstrained, so selection_params can carry DropSelectionParams, PCASelectionParams or any
 * other value, and method is an unchecked string.
 */
case class FeatureSelectionData[T](method: String, selection_params: T)

case class DropSelectionParams(kept_columns: List[String])

/**
 * Omitting sparse gives true, so PCASelectionParams(rot, names) has sparse = true.
 */
case class PCASelectionParams(rot: List[List[Double]], input_names: List[String], sparse: Boolean = true)
