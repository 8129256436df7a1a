/*
 * Chooses which columns of a feature vector to keep by scoring each column against the label.
 * Regression tasks use absolute Pearson correlation and binary or multiclass tasks use a one-way
 * ANOVA F-statistic. fit turns the dataset into an RDD of (vector, label) pairs, picks one of the
 * two scoring methods by prediction type, and wraps the chosen column indices in a DropSelection.
 * Both scorers rank columns from highest to lowest score and keep at most getNFeatures, but only
 * the regression path also applies the min/max correlation bounds.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.compat._
import com.daltetra.dip.spark.ml.HasLabelCol
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType._
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.linalg.{DenseVector, SparseVector}
import org.apache.spark.ml.param._
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.ml.util.Identifiable
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import org.apache.spark.sql._
import org.apache.spark.mllib.stat.MultivariateOnlineSummarizer
import org.apache.spark.rdd.RDD

class CorrelationSelector(predictionType: PredictionType, override val uid: String = Identifiable.randomUID("correlation_selector"))
        extends Estimator[DropSelection] with SelectionParams with MinFeatures with HasLabelCol {
    override def copy(extra: ParamMap): Estimator[DropSelection] = defaultCopy(extra)
    
    /**
     * Neither bound has a default here, and reading an unset Param through $ throws, so both must
     * be set before fitting a regression task.
     */
    lazy val minAbsCorrelation: Param[Double] = new Param(this, "minAbsCorrelation", "Minimum absolute correlation")
    lazy val maxAbsCorrelation: Param[Double] = new Param(this, "maxAbsCorrelation", "Maximum absolute correlation")
    
    def setMinAbsCorrelation(d: Double): CorrelationSelector = set(minAbsCorrelation, d)
    def setMaxAbsCorrelation(d: Double): CorrelationSelector = set(maxAbsCorrelation, d)
    
    def getMinAbsCorrelation = $(minAbsCorrelation)
    def getMaxAbsCorrelation = $(maxAbsCorrelation)
    
    private def regressionIndices(dataset: RDD[(MLVector, Double)]): Array[Int] = {
        
        val featStats = Statistics.colStats(dataset.map{ case(v, t) => v})
        
        val fMean = featStats.mean.toArray
        // colStats variance divides by n-1, while the label deviation below divides by n.
        val fStd = featStats.variance.toArray.map(math.sqrt)
        
        val tMean = dataset.map{ case(v, t) => t}.mean()
        // Label standard deviation is taken as sqrt(E[t²] - E[t]²). The max with 0 keeps rounding
        // from giving a slightly negative value and a NaN root.
        val tStd = math.sqrt(math.max(0,dataset.map{ case(v, t) => t}.map(t => t*t).mean() - tMean * tMean))
        
        // Column means of x*t give E[x_i * t] for each feature i.
        val xy = Statistics.colStats(
            dataset.map {
                // Only stored sparse entries are scaled, which is enough because zeros stay zero:
                // (2, 0) with t = 3 becomes (6, 0).
                case (v: SparseVector, t) => ml2mllibVector(MLVectors.sparse(v.size, v.indices, v.indices.map(i => v(i) * t)))
                case (v: DenseVector, t) => ml2mllibVector(MLVectors.dense(v.toArray.map(_ * t)))
            }).mean.toArray
        
        val corr = xy.indices.map{i =>
           // Uses cov = E[xy] - E[x]E[y] divided by both deviations. A column with zero spread
           // yields NaN or an infinite value.
           math.abs( (xy(i) - fMean(i) * tMean) / (fStd(i) * tStd) )
        }
        
        // Both bounds are strict, and a NaN score fails both tests and is dropped. Example: scores
        // (0.9, 0.05, 0.4) with bounds 0.1 and 1.0 and nFeatures 1 keep 0.9 and 0.4, sort them
        // descending and return index 0.
        corr.zipWithIndex.filter(cf => cf._1 > getMinAbsCorrelation && cf._1 < getMaxAbsCorrelation)
                .sortBy(-_._1)
                .take(getNFeatures).map{
           case (coef, index) => index
        }.toArray
    }
    
    private def classificationIndices(dataset: RDD[(MLVector, Double)]): Array[Int] = {
        // ranks features by the F-statistic of a one-way analysis of variance over the classes
        
        val featStats = Statistics.colStats(dataset.map{ case(v, t) => v})
        // The labels are collected to the driver. Each distinct label becomes a key of the
        // summarizer map, so every label seen in seqOp has an entry.
        val classes = dataset.map{ case(v, t) => t}.distinct().collect()
        
        val fMean = featStats.mean.toArray
        
        // A single pass gathers count, mean and variance per class. seqOp adds a row to its
        // class's summarizer in place, and combOp merges the partition maps key by key.
        val statsByClass = dataset.aggregate(
                classes.map(i => (i, new MultivariateOnlineSummarizer())).toMap)(
                seqOp = {
                    case (sum, (v, cls)) =>
                        sum(cls).add(v)
                        sum
                },
                combOp = {
                    case (sum1, sum2) =>
                        for (i <- sum2.keys){
                            sum1(i).merge(sum2(i))
                        }
                        sum1
                })
        
        def sumArrays(s: Iterable[Array[Double]]): Array[Double] =
            s.reduce[Array[Double]]({
                case (arr1, arr2) =>
                    arr1.zip(arr2).map{case (u, v) => u + v}
            })
            
        // Sum over classes of class size times the squared gap between class mean and overall
        // mean, per feature.
        val ssBetween = sumArrays(statsByClass.map { case (cls, sum) =>
            sum.mean.toArray.zip(fMean).map { case (u, v) =>
                val d = u - v;
                sum.count * d * d
            }
        })

        // Each class's sample variance is weighted by its row count minus one.
        val ssWithin = sumArrays(statsByClass.values.map{ sum => 
            sum.variance.toArray.map(_ * (sum.count - 1))
        })

        // Degrees of freedom are k-1 between classes and N-k within them. With 3 classes and 100
        // rows the divisors are 2 and 97.
        val msBetween = ssBetween.map(_ / (classes.length - 1))
        val msWithin = ssWithin.map(_ / (featStats.count - classes.length))
        val fStats = msBetween.zip(msWithin).map{ case(u,v) => u / v }
        
        // No correlation bounds apply here: the nFeatures largest F values are kept, highest
        // first.
        fStats.zipWithIndex.sortBy(-_._1).take(getNFeatures).map{
           case (coef, index) => index
        }
    }
    
    override def fit(dataset: DataFrameLike): DropSelection = {
        
        // The features column must hold ML vectors and the label column Double values, read with
        // getAs.
        val rdd = dataset.rdd.map(_.asInstanceOf[Row]).map {
            r => (r.getAs[MLVector](getFeaturesColumn), r.getAs[Double](getLabelCol))
        }
        
        val indices = if (predictionType == REGRESSION) {
            regressionIndices(rdd)
        } else if (predictionType == BINARY_CLASSIFICATION || predictionType == MULTICLASS) {
            classificationIndices(rdd)
        } else {
            throw new IllegalArgumentException("Unsupported prediction type: " + this.predictionType)
        }
        
        // The model reuses this estimator's uid and receives only the features column, not the
        // other params. Indices stay in score order.
        new DropSelection(uid, indices).setFeaturesColumn(getFeaturesColumn).setParent(this)
    }
}
