/*
 * Grid-searches a list of Spark ML estimators and keeps the best-scoring one, using either k-fold
 * cross-validation or a single train/validation split. EstimatorSelector.run prepares the training
 * folder and reads any scores already recorded there. It skips parameter sets that were already
 * trained and seeds the running best estimator and score from that earlier search. It then runs
 * the validator's optimize in a Future. Each evaluated point is written by the dumper as a JSON
 * file moved atomically into scores_actual, and the calling thread merges those files into the
 * grid scores and grid cells JSON files every 300 ms until the search ends. The search stops early
 * when a stop_search file appears or when the time or iteration budget is spent.
 */
package com.daltetra.dip.spark.ml.prediction

import java.io.{File, IOException}
import java.nio.file.{Files, Paths, StandardCopyOption}
import java.util

import com.daltetra.dip.analysis.model.GridsearchData
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf.GridCell
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.{GridSearchCrossValidationMode, GridSearchParams}
import com.daltetra.dip.analysis.model.prediction._
import com.daltetra.dip.spark.ml.prediction.Metrics.Scorer
import com.daltetra.dip.utils.{DKUFileUtils, JSON, JsonConverters}
import com.google.gson.JsonObject
import org.apache.log4j.Logger
import org.apache.spark.ml.Estimator
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent._
import scala.concurrent.duration._
import scala.util.Random

import ParameterSelection._

/**
  * Parameter grid-search logic. It handles the the fact that parameter search has to communicate with an external process.
  * File-markers are used:
  *   - the starting point is read from the temp-file
  *   - the code periodically checks that the stop_search file does not exist to see if it has been stopped.
  *   - the results are written to a score file, from which they will be collected.
  *   - the content of the temp-file is updated and ovewritten periodically to reflect the points where the search has been.
  */
abstract class Validator(shuffleGrid: Boolean, maxTime: Long, maxIterations: Int, abortHook: () => Boolean, scorer: Scorer,
                         startingPoint: ValidationStartingPoint, dumper: FoldScore => Unit) {
  /**
   * Returns the best estimator found; both implementations throw on an empty list and return a
   * lone estimator without fitting or scoring it, so no FoldScore is dumped in that case.
   */
  def optimize(estimators: List[Estimator[Nothing]], dataset: DataFrame): Estimator[Nothing]
}

/**
  * K-Fold gridsearch
  */
class KFoldCrossValidator(abortHook: () => Boolean, nFolds: Int, seed: Int, shuffleGrid: Boolean,
                          maxTime: Long, maxIterations: Int, scorer: Scorer,
                          startingPoint: ValidationStartingPoint, dumper: FoldScore => Unit)
  extends Validator(shuffleGrid, maxTime, maxIterations, abortHook, scorer, startingPoint, dumper) {

  /**
   * Each candidate is fitted on every training split and scored on the matching held-out split;
   * the mean score is compared with a running best that starts from startingPoint, so a resumed
   * search competes with the earlier best.
   */
  def optimize(estimators: List[Estimator[Nothing]], dataset: DataFrame): Estimator[Nothing] = {
    if (estimators.isEmpty) {
      throw new IllegalArgumentException("Cannot optimize an empty list of estimators!")
    }

    if (estimators.size == 1) {
      estimators.head
    } else {
      LOGGER.info(s"Beggining cross-validation: ${estimators.size} parameters to test, nFolds = $nFolds")

      // Folds are built once and reused for every estimator, so all candidates are scored on the
      // same splits for a given seed.
      val folds = ParameterSelection.folds(nFolds, seed, dataset)
      // The shuffle uses an unseeded Random, so the order varies between runs; this decides which
      // estimators get evaluated when maxIterations or maxTime cuts the search short.
      val toTrain = if (shuffleGrid) new Random().shuffle(estimators) else estimators
      var iters = 0

      var bestEstimator = startingPoint.startingEstimator
      var bestScore = startingPoint.startingBestScore

      val searchT0 = System.currentTimeMillis()

      for (estimator <- toTrain) {
        val t0 = System.currentTimeMillis()
        LOGGER.info(s"Cross-validating estimator ${iters + 1}/${estimators.size}")
        // With maxIterations 3, three estimators are scored and the fourth triggers the return;
        // zero or a negative value means no cap.
        if (maxIterations > 0 && iters >= maxIterations) {
          LOGGER.info(s"Max number of iterations attained. Terminating.")
          return bestEstimator
        }
        val scoreAndTimes = new Array[(Double, Double, Double)](nFolds)

        for (i <- 0 until nFolds) {
          LOGGER.info(s"Fitting estimator ${iters + 1}/${estimators.size} on fold ${i + 1}/${nFolds}")
          // Abort and time are checked before every fold, so a stop can land mid-estimator; that
          // estimator's completed folds are discarded and no FoldScore is dumped for it.
          if (abortHook()) {
            LOGGER.info(s"Abort requested. Terminating")
            return bestEstimator
          }
          // searchT0 is set once before the loop, so maxTime bounds the whole search.
          if (maxTime > 0 && System.currentTimeMillis() > searchT0 + maxTime) {
            LOGGER.info(s"Max time attained. Terminating.")
            return bestEstimator
          }
          val (train, test) = folds(i)
          val t0Fold = System.currentTimeMillis()
          val model = estimator.fit(train)
          val fitTime = System.currentTimeMillis() - t0Fold
          val score = scorer(model, test)
          // Elapsed time since the fold started minus the fit time, which is the time spent inside
          // the scorer.
          val scoreTime = System.currentTimeMillis() - t0Fold - fitTime
          scoreAndTimes(i) = (score, fitTime, scoreTime)
        }
        // The Long millisecond times were widened to Double in the tuple, so these are plain
        // means; scores 0.8, 0.9 and 1.0 with nFolds 3 give 0.9.
        val score = scoreAndTimes.map(_._1).sum / nFolds
        val fitTime = scoreAndTimes.map(_._2).sum / nFolds
        val scoreTime = scoreAndTimes.map(_._3).sum / nFolds

        // Sample standard deviation with an n−1 divisor: for 0.8, 0.9 and 1.0 the squared
        // deviations sum to 0.02, divided by 2 gives 0.01, and the square root is 0.1; with one
        // fold the divisor 1 avoids dividing by zero and yields 0.
        val stdDevN = if (nFolds == 1) 1 else nFolds - 1 // no bessel correction if nFolds == 1
        val scoreStd = Math.sqrt(scoreAndTimes.map(_._1 - score).map(x => x * x).sum / stdDevN)
        val fitTimeStd = Math.sqrt(scoreAndTimes.map(_._2 - fitTime).map(x => x * x).sum / stdDevN)
        val scoreTimeStd = Math.sqrt(scoreAndTimes.map(_._3 - scoreTime).map(x => x * x).sum / stdDevN)

        LOGGER.info(s"Score for estimator ${iters + 1}/${estimators.size} : $score")

        // Measured from t0 at the top of this estimator's loop, so it covers all folds of this
        // estimator only.
        val time = System.currentTimeMillis() - t0
        val parameters = ParameterResolution.extractParameters(estimator)
        // The index is offset by startingIndex so that resumed points are numbered after the
        // points already trained.
        val fs = FoldScore(time, startingPoint.startingIndex + iters, fitTime, fitTimeStd, scoreTime, scoreTimeStd, score, scoreStd, parameters)
        dumper(fs)
        iters += 1
        // && binds tighter than ||, so this is (larger is better and greater) or (smaller is
        // better and less); the strict comparison lets ties keep the earlier best, including the
        // starting estimator.
        if (scorer.largerIsBetter && score > bestScore || (!scorer.largerIsBetter && score < bestScore)) {
          bestEstimator = estimator
          bestScore = score
        }
      }

      bestEstimator
    }
  }
}

/**
  * Train / val split gridsearch
  */
class ValidationSetValidator(abortHook: () => Boolean, valFraction: Double, seed: Int, shuffleGrid: Boolean,
                             maxTime: Long, maxIterations: Int, scorer: Scorer,
                             startingPoint: ValidationStartingPoint, dumper: FoldScore => Unit)
  extends Validator(shuffleGrid, maxTime, maxIterations, abortHook, scorer, startingPoint, dumper) {

  /**
   * Same flow as the k-fold search but with one split, so every std field is dumped as 0.0.
   */
  override def optimize(estimators: List[Estimator[Nothing]], dataset: DataFrame): Estimator[Nothing] = {
    if (estimators.isEmpty) {
      throw new IllegalArgumentException("Cannot optimize an empty list of estimators!")
    }

    if (estimators.size == 1) {
      return estimators.head
    }

    // The split is made once and shared by all candidates.
    val (train, valid) = ParameterSelection.trainVal(valFraction, seed, dataset)
    val toTrain = if (shuffleGrid) new Random().shuffle(estimators) else estimators
    var iters = 0

    var bestEstimator = startingPoint.startingEstimator
    var bestScore = startingPoint.startingBestScore

    val t0 = System.currentTimeMillis()

    LOGGER.info(s"Beginning train-val validation: ${estimators.size} parameters to test")

    for (estimator <- toTrain) {
      // All three stops are checked before each estimator and return the current best.
      if (abortHook()) return bestEstimator
      if (maxTime > 0 && System.currentTimeMillis() > t0 + maxTime) return bestEstimator
      if (maxIterations > 0 && iters >= maxIterations) return bestEstimator

      LOGGER.info(s"Validating estimator ${iters + 1}/${estimators.size}")
      val t0Fold = System.currentTimeMillis()
      val model = estimator.fit(train)
      val fitTime = System.currentTimeMillis() - t0Fold
      val score = scorer(model, valid)
      val scoreTime = System.currentTimeMillis() - t0Fold - fitTime
      LOGGER.info(s"Score for estimator ${iters + 1}/${estimators.size} : $score")
      // Here t0 is the search start, so time is cumulative elapsed time rather than per-estimator
      // time as in the k-fold search.
      val time = System.currentTimeMillis() - t0
      val parameters = ParameterResolution.extractParameters(estimator)
      val fs = FoldScore(time, iters + startingPoint.startingIndex, fitTime, 0.0, scoreTime, 0.0, score, 0.0, parameters)
      dumper(fs)

      iters += 1
      if (scorer.largerIsBetter && score > bestScore || (!scorer.largerIsBetter && score < bestScore)) {
        bestEstimator = estimator
        bestScore = score
      }
    }

    bestEstimator
  }
}

object ParameterSelection {
  val LOGGER = Logger.getLogger("dku.doctor")

  /**
   * SHUFFLE validates on the fraction 1 − splitRatio (splitRatio 0.8 gives 0.2), KFOLD uses
   * nFolds; randomized, timeout and nIter become shuffleGrid, maxTime and maxIterations.
   */
  def getValidator(params: GridSearchParams,
                   abortHook: () => Boolean,
                   scorer: Scorer,
                   startingPoint: ValidationStartingPoint,
                   dumper: FoldScore => Unit) = {
    params.mode match {
      case GridSearchCrossValidationMode.SHUFFLE => new ValidationSetValidator(abortHook, 1.0 - params.splitRatio, params.cvSeed,
          params.randomized, params.timeout, params.nIter, scorer, startingPoint, dumper)
      case GridSearchCrossValidationMode.KFOLD => new KFoldCrossValidator(abortHook, params.nFolds, params.cvSeed,
          params.randomized, params.timeout, params.nIter, scorer, startingPoint, dumper)
      case _ => throw new UnsupportedOperationException(s"Cross validation mode ${params.mode} is not supported")
    }
  }

  /**
   * One evaluated grid point; as a case class its hashCode depends on all fields, which the dumper
   * uses as the file name.
   */
  case class FoldScore(time: Long, index: Int, fitTime: Double, fitTimeStd: Double, scoreTime: Double, scoreTimeStd: Double,
      score: Double, scoreStd: Double, params: Map[String, Any]) {
    def asGridsearchFoldScore = {
      val res = new GridsearchData.GridsearchFoldScore
      res.index = index
      res.time = time
      res.score = score
      // Values are stored as strings with null kept as null, which is why later lookups compare
      // parameter maps with toString applied to each value.
      res.parameters = params.mapValues { v =>
        if (v == null) null else v.toString
      }.toMap.asJava
      res
    }

    def asGridCell = {
      val res = new GridCell
      res.fitTime = fitTime
      res.fitTimeStd = fitTimeStd
      res.scoreTime = scoreTime
      res.scoreTimeStd = scoreTimeStd
      res.score = score
      res.scoreStd = scoreStd
      // The parameter map is serialized to JSON text and parsed back into a Gson JsonObject for
      // the cell record.
      res.params = JSON.parse(JsonConverters.toJson(params), classOf[JsonObject])
      res
    }
  }

  object FoldScore {
    def fromJsonFile(file: java.io.File): FoldScore = {
      // A missing key yields null; casting null to Number and calling longValue or doubleValue
      // then throws NullPointerException, while a missing params just becomes null.
      val map = JsonConverters.toMap(file).withDefaultValue(null)
      FoldScore(time = map("time").asInstanceOf[Number].longValue,
        index = map("index").asInstanceOf[Number].intValue,
        fitTime = map("fitTime").asInstanceOf[Number].doubleValue,
        fitTimeStd = map("fitTimeStd").asInstanceOf[Number].doubleValue,
        scoreTime = map("scoreTime").asInstanceOf[Number].doubleValue,
        scoreTimeStd = map("scoreTimeStd").asInstanceOf[Number].doubleValue,
        score = map("score").asInstanceOf[Number].doubleValue,
        scoreStd = map("scoreStd").asInstanceOf[Number].doubleValue,
        params = map("params").asInstanceOf[Map[String, Any]])
    }
  }

  /**
   * MLUtils.kFold returns k (training, validation) RDD pairs chosen by seed; each side is rebuilt
   * as a DataFrame with the original schema.
   */
  def folds(k: Int, seed: Int, data: DataFrame): IndexedSeq[(DataFrame, DataFrame)] = {
    val schema = data.schema
    val sql = data.sqlContext

    def toDF(rdd: org.apache.spark.rdd.RDD[Row]) = sql.createDataFrame(rdd, schema)

    MLUtils.kFold(data.rdd, k, seed).map { case (u, v) => (toDF(u), toDF(v)) }
  }

  def trainVal(valFraction: Double, seed: Int, data: DataFrame): (DataFrame, DataFrame) = {
    val schema = data.schema
    val sql = data.sqlContext

    def toDF(rdd: org.apache.spark.rdd.RDD[Row]) = sql.createDataFrame(rdd, schema)

    // randomSplit takes weights (1 − valFraction, valFraction), so the split sizes are
    // approximate; the pattern expects exactly two parts.
    val Array(x, y) = data.rdd.randomSplit(Array(1.0 - valFraction, valFraction), seed).map((rdd) => toDF(rdd))
    (x, y)
  }

  /**
   * Running best estimator and score to start from, and the index to give the next evaluated
   * point.
   */
  case class ValidationStartingPoint(startingEstimator: Estimator[Nothing], startingBestScore: Double, startingIndex: Int)
}

/**
 * Owns the file layout inside trainFolder that is shared with the process polling these files.
 */
class EstimatorSelector(trainFolder: File, coreParams: ResolvedClassicalPredictionCoreParams, modelingParams: PreTrainPredictionModelingParams) {
  val abortFile = new File(trainFolder, "stop_search")
  val tempScoresFolder = new File(trainFolder, "scores_tmp")
  val actualScoresFolder = new File(trainFolder, "scores_actual")
  val gridScoresTempFile = new File(trainFolder, "grid_search_scores_tmp.json")
  val gridScoresCopyFile = new File(trainFolder, "grid_search_scores_copy.json")
  val gridScoresFile = new File(trainFolder, "grid_search_scores.json")
  val gridCellsTempFile = new File(trainFolder, "grid_search_cells_tmp.json")
  val gridCellsCopyFile = new File(trainFolder, "grid_search_cells_copy.json")
  val gridCellsFile = new File(trainFolder, EstimatorSelector.GRID_SEARCH_CELLS_FILE)

  /**
   * The target is only replaced by an atomic move from a fresh copy, so readers of the target
   * never see half-written JSON; the origin file is left for the next update.
   */
  private def copyAndMove(origin: File, copy: File, move: File) = {
    Files.copy(Paths.get(origin.getPath), Paths.get(copy.getPath), StandardCopyOption.REPLACE_EXISTING)
    Files.move(Paths.get(copy.getPath), Paths.get(move.getPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }

  /**
   * Resets both score folders and keeps any existing grid files, copying them to the temp names;
   * new grid files get gridSize nPoints and nSplits 1 for SHUFFLE or nFolds for KFOLD.
   */
  private def setup(nPoints: Int): Unit = {
    // clean folder for storing scores
    if (tempScoresFolder.exists()) DKUFileUtils.deleteDirectory(tempScoresFolder)
    if (actualScoresFolder.exists()) DKUFileUtils.deleteDirectory(actualScoresFolder)
    tempScoresFolder.mkdir()
    actualScoresFolder.mkdir()

    // Setup grid score file
    if (gridScoresFile.exists()) {
      // This temp copy is what getTrainingEstimators reads to decide which points to skip.
      Files.copy(Paths.get(gridScoresFile.getPath), Paths.get(gridScoresTempFile.getPath), StandardCopyOption.REPLACE_EXISTING)
    } else {
      val scores = new GridsearchData
      scores.gridSize = nPoints
      scores.nThreads = 1

      scores.nSplits = modelingParams.grid_search_params.mode match {
        case GridSearchCrossValidationMode.SHUFFLE => 1
        case GridSearchCrossValidationMode.KFOLD => modelingParams.grid_search_params.nFolds
        case mode => throw new UnsupportedOperationException(s"Cross validation mode ${mode} is not supported")
      }

      scores.isFinalizing = false
      scores.metric = modelingParams.metrics.evaluationMetric.name()
      JSON.prettyToFile(scores, gridScoresTempFile)
      copyAndMove(gridScoresTempFile, gridScoresCopyFile, gridScoresFile)
    }

    // Setup grid cells file
    if (gridCellsFile.exists()) {
      Files.copy(Paths.get(gridCellsFile.getPath), Paths.get(gridCellsTempFile.getPath), StandardCopyOption.REPLACE_EXISTING)
    } else {
      val iperf = new PredictionModelIntrinsicPerf()
      iperf.gridSize = nPoints
      iperf.gridCells = new util.ArrayList[GridCell](nPoints)
      JSON.prettyToFile(iperf, gridCellsTempFile)
      copyAndMove(gridCellsTempFile, gridCellsCopyFile, gridCellsFile)
    }
  }

  /**
   * IOException is swallowed, so a cleanup failure does not replace the selected estimator with an
   * error.
   */
  private def cleanup() = {
    try {
      DKUFileUtils.deleteDirectory(tempScoresFolder)
      DKUFileUtils.deleteDirectory(actualScoresFolder)
      gridScoresTempFile.delete()
      gridScoresCopyFile.delete()
      gridCellsTempFile.delete()
      gridCellsCopyFile.delete()
    } catch {
      case e: IOException =>
    }
  }

  private def abortHook() = {
    abortFile.exists()
  }

  /**
   * Runs on the search thread; the file is written in the temp folder and moved atomically into
   * scores_actual, so processResults never lists a partial file; two equal FoldScores share a name
   * and the later replaces the earlier.
   */
  private def dumper(foldScore: FoldScore): Unit = {
    val hash = foldScore.hashCode.toString
    LOGGER.info(s"Dumping fold score with hash $hash : ${JsonConverters.toJson(foldScore)}")
    val scoreTmpFile = new File(tempScoresFolder, hash)
    val scoreFinalFile = new File(actualScoresFolder, hash)
    JsonConverters.toFile(foldScore, scoreTmpFile)
    Files.move(Paths.get(scoreTmpFile.getPath), Paths.get(scoreFinalFile.getPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
  }

  /**
   * Runs on the polling thread: appends every completed score to both grid files, rewrites them
   * through copyAndMove, then deletes the score files; append order follows the directory listing,
   * not the index.
   */
  private def processResults() = {
    val scoreFiles = actualScoresFolder.listFiles()
    if (scoreFiles.nonEmpty) {
      LOGGER.info(s"Processing ${scoreFiles.length} fold score files")
      val scores = scoreFiles.map(ParameterSelection.FoldScore.fromJsonFile)

      // sync the grid-scores file
      val gsDataTemp = JSON.parseFile(gridScoresFile, classOf[GridsearchData])
      val gridPoints = gsDataTemp.gridPoints
      scores.map(_.asGridsearchFoldScore).foreach(gridPoints.add(_))
      JSON.prettyToFile(gsDataTemp, gridScoresTempFile)
      copyAndMove(gridScoresTempFile, gridScoresCopyFile, gridScoresFile)

      // sync the grid-cells file
      val gcDataTemp = JSON.parseFile(gridCellsFile, classOf[PredictionModelIntrinsicPerf])
      if (gcDataTemp.gridCells == null) { // the parsed file may have no grid cells list
        gcDataTemp.gridCells = new util.ArrayList[GridCell](scores.length)
      }
      val gridCells = gcDataTemp.gridCells
      scores.map(_.asGridCell).foreach(gridCells.add(_))
      // gridSize becomes the number of cells merged so far, replacing nPoints from setup;
      // usedGridSearch turns true once there are at least two cells.
      gcDataTemp.gridSize = gcDataTemp.gridCells.size()
      gcDataTemp.usedGridSearch = gcDataTemp.gridSize > 1
      JSON.prettyToFile(gcDataTemp, gridCellsTempFile)
      copyAndMove(gridCellsTempFile, gridCellsCopyFile, gridCellsFile)

      // delete the fold score files
      scoreFiles.foreach(_.delete())
    } else {
      LOGGER.info("No fold score files to process.")
    }
  }

  /**
   * Pairs the first estimator with the worst possible score (−∞ when larger is better) and index
   * 0, so any finite score replaces it; if nothing is scored, the head is returned.
   */
  private def initialStartingPoint(estimators: List[Estimator[Nothing]], scorer: Scorer): ValidationStartingPoint = {
    if (estimators.isEmpty) {
      throw new IllegalArgumentException("No estimators for initial training")
    } else {
      ValidationStartingPoint(estimators.head, if (scorer.largerIsBetter) Double.NegativeInfinity else Double.PositiveInfinity, 0)
    }
  }

  /**
   * Reads the temp grid scores copied in setup and returns the earlier best point's estimator and
   * score, the count of distinct trained parameter sets as the next index, and the untrained
   * estimators.
   */
  private def getTrainingEstimators(estimators: List[Estimator[Nothing]], scorer: Scorer) = {
    def defaultTrainingEstimators = {
      (initialStartingPoint(estimators, scorer), estimators)
    }

    try {
      val gridPoints = JSON.parseFile(gridScoresTempFile, classOf[GridsearchData]).gridPoints.asScala
      if (gridPoints.isEmpty) {
        defaultTrainingEstimators
      } else {
        val bestPoint = if (scorer.largerIsBetter) gridPoints.maxBy(_.score) else gridPoints.minBy(_.score)
        val bestParams = bestPoint.parameters.asScala.toMap
        val alreadyTrained: Set[Map[String, String]] = gridPoints.map(_.parameters.asScala.toMap).toSet
        // Estimators with identical stringified parameters collapse into one key, and this map's
        // iteration order, not the input order, sets the order of filtered.
        val paramMapping: Map[Map[String, String], Estimator[Nothing]] = estimators.map(e => ParameterResolution.extractParameters(e).mapValues(_.toString).toMap -> e).toMap
        val filtered = paramMapping.collect { case (par, est) if !alreadyTrained.contains(par) => est }.toList
        // If the recorded best is not among the current estimators, the first untrained one is
        // used; if none is left, head throws and the catch below falls back to training the full
        // list.
        val startingEstimator: Estimator[Nothing] = paramMapping.getOrElse(bestParams, {
          LOGGER.warn("Failed to find the best estimator among those proposed. This is strange.")
          filtered.head
        })
        (ValidationStartingPoint(startingEstimator, bestPoint.score, alreadyTrained.size), filtered)
      }
    } catch {
      // Any failure, including an unreadable file, restarts from the default starting point with
      // every estimator.
      case e: Exception =>
        LOGGER.warn("Failed to parse a grid scores file correctly!", e)
        defaultTrainingEstimators
    }
  }

  /**
   * Reads the final grid scores file rather than the temp copy and keeps input order and
   * duplicates; an IOException or NullPointerException while parsing counts as nothing trained.
   */
  def filterEstimators(estimators: List[Estimator[Nothing]]) = {
    val alreadyTrained: Set[Map[String, String]] = try {
      JSON.parseFile(gridScoresFile, classOf[GridsearchData]).gridPoints.asScala.map(_.parameters.asScala.toMap).toSet
    } catch {
      case e@(_: IOException | _: NullPointerException) =>
        LOGGER.warn("Failed to parse a grid scores file")
        Set()
    }
    LOGGER.info(s"${estimators.size} original parameter combinations: ${estimators.map(ParameterResolution.extractParameters)}")
    LOGGER.info(s"already trained ${alreadyTrained.size} combinations: ${alreadyTrained.toList}")
    // parameters are compared as maps of strings, as they are stored in the grid scores file
    estimators.filter(e => !alreadyTrained.contains(ParameterResolution.extractParameters(e).mapValues(_.toString).toMap))
  }

  /**
   * setup must run first because getTrainingEstimators reads the temp file it writes; the search
   * then runs on the global execution context while this thread polls.
   */
  def run(estimators: List[Estimator[Nothing]], dataset: DataFrame): Estimator[Nothing] = {
    setup(estimators.size)

    val scorer = Metrics.getScorer(modelingParams.metrics, coreParams)

    LOGGER.info(s"${estimators.size} estimators before filter")
    val (startingPoint, filteredEstimators) = getTrainingEstimators(estimators, scorer)
    LOGGER.info(s"${filteredEstimators.size} estimators after filter")

    val validator = ParameterSelection.getValidator(modelingParams.grid_search_params, () => abortHook(), scorer, startingPoint, dumper)
    val estimator = Future {
      validator.optimize(filteredEstimators, dataset)
    }

    // Merges score files every SLEEP_TIME ms while the search runs; the extra call after the loop
    // picks up files dumped after the last poll.
    while (!estimator.isCompleted) {
      processResults()
      Thread.sleep(EstimatorSelector.SLEEP_TIME)
    }
    processResults()
    LOGGER.info("Selection process complete.")
    // The future has already completed, so this returns at once or rethrows the exception from
    // optimize, in which case cleanup is skipped.
    val est = Await.result(estimator, 1.minute)
    cleanup()
    est
  }
}

object EstimatorSelector {
  /**
   * Milliseconds between polls for new fold score files.
   */
  val SLEEP_TIME = 300L
  val GRID_SEARCH_CELLS_FILE = "grid_search_cells.json"
}
