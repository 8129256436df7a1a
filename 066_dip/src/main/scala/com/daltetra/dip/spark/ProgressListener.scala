package com.daltetra.dip.spark

import com.daltetra.dip.analysis.model.ModelTrainInfo.TrainProgress
import com.daltetra.dip.analysis.model.ModelTrainInfo.TrainProgress.TopLevelDone
import com.daltetra.dip.futures.FutureProgressState
import com.daltetra.dip.utils._
import scala.collection.JavaConverters._
import scala.collection.mutable.{ListBuffer, Stack}

/**
 * time holds a start timestamp while the step is open and a duration once it is a finished
 * top-level step.
 */
case class ProgressStep(name: String, time: Long = System.currentTimeMillis) {
  override def toString() = {
    JsonConverters.toJson(Map("name" -> name, "time" -> time))
  }
}
class ProgressListener() {

  def this(todos: List[String]) {
    this()
    this += (todos:_*)
  }

  /**
   * Holds the open steps with the innermost on top; an empty stack means the next push starts a
   * top-level step.
   */
  val stack = Stack[ProgressStep]()
  val topLevelTodo = ListBuffer[String]()
  val topLevelDone = ListBuffer[ProgressStep]()

  def +=(todos: String*): Unit = topLevelTodo ++= todos

  def +(other: ProgressListener) = {
    val merged = new ProgressListener()
    // Both stacks are pushed in turn, so the other listener's open steps sit above this one's;
    // neither source listener is changed.
    merged.stack.pushAll(stack)
    merged.stack.pushAll(other.stack)
    merged.topLevelTodo ++= topLevelTodo
    merged.topLevelTodo ++= other.topLevelTodo
    merged.topLevelDone ++= topLevelDone
    merged.topLevelDone ++= other.topLevelDone
    merged
  }

  def push[T](name: String)(block: => T):T = {
    if (stack.isEmpty) {
      topLevelTodo -= name
    }
    stack.push(ProgressStep(name))
    // If the block throws, pop is skipped and the step stays on the stack.
    val ret = block
    pop()
    ret
  }

  def pop() = {
    val step = stack.pop()
    // Once the top-level step is finished, its start time is replaced by its duration
    if (stack.isEmpty) {
      // For example, a step pushed at 1000 ms and popped at 1500 ms is recorded with time 500.
      topLevelDone += (step.copy(time = System.currentTimeMillis - step.time))
    }
  }

  def toProgress() = {
    val ret = new TrainProgress()
    // Open steps are exported with a progress value of 0.
    ret.stack = stack.toList.map(ps => new FutureProgressState(ps.name, 0)).asJava
    ret.top_level_todo = topLevelTodo.toList.asJava
    ret.top_level_done = topLevelDone.toList.map(ps => new TopLevelDone(ps.name, ps.time)).asJava
    ret
  }

  override def toString() = {
    JsonConverters.toJson(Map("stack" -> stack, "top_level_todo" -> topLevelTodo, "top_level_done" -> topLevelDone).mapValues(_.toList))
  }
}

class DummyListener() extends ProgressListener() {
  /**
   * Tracking is ignored here: push just runs the block, and merging returns the other listener.
   */
  override def +=(todos: String*) = ()
  override def +(other: ProgressListener) = other
  override def push[T](name: String)(block: => T):T = block
  override def pop() = ()
  override def toProgress(): TrainProgress = ???
}

object ProgressSteps {
  val STEP_LOADING_SRC = "Loading train set"
  val STEP_LOADING_TRAIN = "Loading train set"
  val STEP_LOADING_TEST = "Loading test set"
  val STEP_COLLECTING = "Collecting statistics"
  val STEP_PREPROCESS_SRC = "Preprocessing data"
  val STEP_HYPERPARAMETER_SEARCHING = "Hyperparameter searching"
  val STEP_FITTING = "Fitting model"
  val STEP_SAVING = "Saving model"
  val STEP_SCORING = "Scoring model"
  val STEP_ENSEMBLING = "Creating ensemble"
  val PRED_REGULAR_PREPROCESSING_STEPS = List(STEP_LOADING_TRAIN, STEP_LOADING_TEST, STEP_COLLECTING)
  val PRED_REGULAR_TRAIN_STEPS = List(STEP_FITTING, STEP_SAVING, STEP_SCORING)
  val CLUSTERING_REGULAR_PREPROCESSING_STEPS = List(STEP_LOADING_SRC, STEP_COLLECTING, STEP_PREPROCESS_SRC)
  val ALL_CLUSTERING_TRAIN_STEPS = List(STEP_FITTING, STEP_SAVING, STEP_SCORING)
  val ENSEMBLE_STEPS = List(STEP_ENSEMBLING, STEP_SCORING, STEP_SAVING)
}
