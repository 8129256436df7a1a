package com.daltetra.dip.spark.ml.preprocessing

import org.apache.spark.ml.param._
import org.apache.spark.ml.Model
import org.apache.spark.ml.daltetra.defaultUid
import com.daltetra.dip.spark.ml._

class ImputeWithValueModel[V](val value: V, override val uid: String = defaultUid("ImputeWithValueModel")) extends Model[ImputeWithValueModel[V]]
    with ImputeWithValue[V] with NoSchemaChange {

  setImputeValue(value)

  /**
   * The copy keeps this model's uid; copyValues carries the params over and setParent keeps the
   * link to the estimator.
   */
  override def copy(extra: ParamMap) = copyValues(new ImputeWithValueModel(value, uid).setParent(parent))

  override def toString() = s"ImputeWithValueModel(col=${getInputCol}, value=${getImputeValue})"
}
