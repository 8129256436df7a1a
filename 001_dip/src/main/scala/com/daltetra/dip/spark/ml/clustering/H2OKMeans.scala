/*
 * Plugs H2O's k-means into the generic H2OClustering wrapper by supplying the H2O builder for a
 * given parameter set. The params trait holds four Spark Params: k, seed, init and max_iterations.
 * They can be filled in one call from PreTrainClusteringModelingParams, and buildParams copies
 * them into H2O's KMeansParameters.
 */
package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams
import com.daltetra.dip.spark.ml.h2o._
import hex.kmeans.{KMeans => H2OKMeansBuilder, KMeansModel => H2OKMeansModel}
import org.apache.spark.ml.param._

class H2OKMeans extends H2OClustering[H2OKMeansModel.KMeansParameters, H2OKMeansModel.KMeansOutput, H2OKMeansModel]()
    with H2OKMeansParams {
    override def getLearner(params: H2OKMeansModel.KMeansParameters) = new H2OKMeansBuilder(params)
}

trait H2OKMeansParams extends H2OParams[H2OKMeansModel.KMeansParameters] {

    private val k = new Param[Int](this, "k", "number of clusters")
    def setK(kp: Int): H2OKMeansParams = set(k, kp)
    def getK = $(k)

    private val seed = new Param[Long](this, "seed", "random seed")
    def setSeed(s: Long): H2OKMeansParams = set(seed, s)
    def getSeed = $(seed)

    private val init= new Param[String](this, "init", "initialization method")
    def setInit(i: String): H2OKMeansParams = set(init, i)
    def getInit = $(init)

    private val max_iterations = new Param[Int](this, "max_iterations", "max iterations")
    def setMaxIterations(m: Int): H2OKMeansParams = set(max_iterations, m)
    def getMaxIterations = $(max_iterations)

    /**
     * The seed is widened with longValue, and the trait returned by setSeed is what the method
     * hands back.
     */
    def setModelingParams(p: PreTrainClusteringModelingParams): H2OKMeansParams = {
        setK(p.k)
        setInit(p.init)
        setMaxIterations(p.max_iterations)
        setSeed(p.seed.longValue)
    }

    /**
     * None of the four params has a default, so reading any unset one through $ throws here.
     */
    override def buildParams = {
        val p = new H2OKMeansModel.KMeansParameters()
        // Java enum valueOf needs init to equal a constant name exactly, or it throws
        // IllegalArgumentException.
        p._init = H2OKMeansBuilder.Initialization.valueOf($(init))
        p._k = $(k)
        p._max_iterations = $(max_iterations)
        p._seed = $(seed)
        p
    }
}
