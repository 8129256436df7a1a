/*
 * Wraps trained H2O models as Spark ML models for regression, probabilistic classification and
 * clustering. Each transform passes the dataset, feature column and categorical feature names to
 * H2OSupport.score, with a function that scores an H2OFrame using the model. It then reshapes the
 * scored DataFrame's "predict" column into that model's output column. The probabilistic model
 * also packs its per-class probability columns into a dense "probability" vector and, when a
 * threshold is set, derives its prediction from p1.
 */
package com.daltetra.dip.spark.ml.h2o

import com.daltetra.dip.spark.ml._
import water.fvec.H2OFrame
import org.apache.spark.ml.Model
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.ml.param.Param
import org.apache.spark.sql.functions._
import com.daltetra.dip.spark.ml.preprocessing.VectorAssembler
import org.apache.spark.ml.util.Identifiable
import com.daltetra.dip.spark.compat._

class RegressionH2OModel[T <: _root_.hex.Model[_,_,_]](val serializableModel: SerializableH2OModel[T], val featuresColumn: String, val categoricalFeatures: IndexedSeq[String], override val uid: String = Identifiable.randomUID("h2o_regression")) extends Model[RegressionH2OModel[T]] with PredictionSchema {
	override def copy(extra: ParamMap): RegressionH2OModel[T] = {
        defaultCopy(extra)
    }
	
    // Only "predict" is renamed to "prediction"; every other column returned by scoring passes
    // through unchanged.
    override def transform(dataset: DataFrameLike): DataFrame = {
    	H2OSupport.score(dataset, featuresColumn, categoricalFeatures, frame => new H2OFrame(serializableModel.getModel.score(frame))).withColumnRenamed("predict", "prediction")
    }    
}
class ProbabilisticH2OModel[T <: _root_.hex.Model[_,_,_]](val model: SerializableH2OModel[T], val featuresColumn: String, val categoricalFeatures: IndexedSeq[String], override val uid: String = Identifiable.randomUID("h2o_multiclass")) extends Model[ProbabilisticH2OModel[T]] with MulticlassSchema {
	/**
	 * NaN is the default and means no threshold, so transform keeps H2O's own predicted label.
	 */
	val threshold = new Param[Double](this, "threshold", "Threshold for binary classification")
	setDefault(threshold, Double.NaN)    

	override def copy(extra: ParamMap): ProbabilisticH2OModel[T] = {
        defaultCopy(extra)
    }
	
    override def transform(dataset: DataFrameLike): DataFrame = {
    	val scored = H2OSupport.score(dataset, featuresColumn, categoricalFeatures, { frame =>
			val fr = model.getModel.score(frame)
			// Keep the prediction and the per-class probability columns p0, p1, ... ordered by class index
			val pCols = fr.names.filter(_.matches("p\\d+")).sortBy(_.drop(1).toInt)
			new H2OFrame(fr.subframe(Array("predict") ++ pCols))
    	 })
    	 
    	 // Columns are sorted by their numeric suffix rather than as text, so p2 comes before p10
    	 // and vector position i holds class i.
    	 val vectorAssembler = new VectorAssembler().setDense(true).setInputCols(scored.columns.filter(_.matches("p\\d+")).sortBy(_.drop(1).toInt)).setOutputCol("probability")
    	 val assembled = vectorAssembler.transform(scored)
    	 
    	 val thresh = $(threshold)
    	 if (thresh.isNaN) {
	    	 // The p columns are dropped because their values now live in "probability", and H2O's
	    	 // label is cast to Double as "prediction".
	    	 assembled.select(assembled.columns.collect { 
	    	   case "predict" => assembled("predict").cast(DoubleType).as("prediction")
	    	   case c if(!c.matches("p\\d+")) => assembled(c)
	    	 }:_*)
    	 } else {
	    	 // The comparison is strict: with threshold 0.3, a p1 of 0.35 gives 1.0, while a p1 of
	    	 // exactly 0.3 gives 0.0.
	    	 val classifier = udf { (d: Double) => if(d>thresh) 1.0 else 0.0 }	    	 
	    	 assembled.select((assembled.columns.collect { 
	    	   // H2O's "predict" is discarded here, and the thresholded value from column p1
	    	   // replaces it as "prediction".
	    	   case c if(!c.matches("p\\d+") && c!="predict") => assembled(c) 
	    	 } ++ Seq(classifier(assembled("p1")).as("prediction"))):_*)
    	 } 	 
    }
    
    def setThreshold(d: Double): ProbabilisticH2OModel[T] = set(threshold, d)
    def getThreshold = $(threshold)        
}

class ClusteringH2OModel[T <: _root_.hex.Model[_,_,_]](val serializableModel: SerializableH2OModel[T], val featuresColumn: String, val categoricalFeatures: IndexedSeq[String], override val uid: String = Identifiable.randomUID("h2o_regression")) extends Model[ClusteringH2OModel[T]] with ClusteringSchema {
	override def copy(extra: ParamMap): ClusteringH2OModel[T] = {
        defaultCopy(extra)
    }
	
    override def transform(dataset: DataFrameLike): DataFrame = {
    	val scored = H2OSupport.score(dataset, featuresColumn, categoricalFeatures, frame => new H2OFrame(serializableModel.getModel.score(frame)))
    	scored.select(scored.columns.map {
    		// Cluster ids come back as "predict" and are cast to integers under the name
    		// "cluster".
    		case "predict" => scored("predict").cast(IntegerType).as("cluster")
    		case other => scored(other)
    	}:_*)    	 
    }    
}
