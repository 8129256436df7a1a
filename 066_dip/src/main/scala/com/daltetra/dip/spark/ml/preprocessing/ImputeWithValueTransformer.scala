/*
 * Spark transformer that stores a fixed impute value in its param at construction; copies keep the
 * uid and the param values.
 */
package com.daltetra.dip.spark.ml.preprocessing

import org.apache.spark.ml.param._
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.daltetra.defaultUid

class ImputeWithValueTransformer[V](val value: V, override val uid: String = defaultUid("ImputeWithValueTransformer")) extends Transformer with ImputeWithValue[V] {
  setImputeValue(value)
  override def copy(extra: ParamMap): Transformer = copyValues(new ImputeWithValueTransformer(value, uid))
}
