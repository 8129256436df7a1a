/*
 * Holds the readable labels for pipeline progress steps and groups them into ordered lists, one
 * per kind of run: regular prediction preprocessing and training, k-fold top level, clustering
 * preprocessing and training, and ensembling. The lists hold the label strings themselves, so a
 * step is known only by its text.
 */
package com.daltetra.dip.spark

object ProgressStates {
  val STATE_PREPARING_PIPELINE = "Preparing pipeline"
  val STATE_LOADING_SRC = "Loading train set"

  val STATE_LOADING_TRAIN = "Loading train set"
  val STATE_LOADING_TEST = "Loading test set"
  val STATE_COLLECTING = "Collecting statistics"
  val STATE_PREPROCESS_SRC = "Preprocessing data"

  val STATE_GRIDSEARCHING = "Grid searching"
  val STATE_FITTING = "Fitting model"
  val STATE_SAVING= "Saving model"
  val STATE_SCORING = "Scoring model"
  val STATE_ENSEMBLING = "Creating ensemble"

  val KFOLDSTATE_PREPROCESS_GLOBAL = "Preprocessing input"
  val KFOLDSTATE_FITTING_GLOBAL = "Fitting global model"
  val KFOLDSTATE_SAVING_GLOBAL= "Saving global model"
  val KFOLDSTATE_SCORING_GLOBAL = "Computing global stats"
  val KFOLDSTATE_PROCESSING_FOLD = "Fitting folds"

  /**
   * Three preprocessing steps; PRED_REGULAR_TRAIN_STATES then covers fitting, saving and scoring.
   */
  val PRED_REGULAR_PREPROCESSING_STATES = List(STATE_LOADING_TRAIN, STATE_LOADING_TEST, STATE_COLLECTING)
  val PRED_REGULAR_TRAIN_STATES = List(STATE_FITTING, STATE_SAVING, STATE_SCORING)
  /**
   * Seven top-level steps in order; saving uses the generic STATE_SAVING label.
   */
  val KFOLD_TOPLEVEL_STATES = List(STATE_LOADING_SRC, STATE_COLLECTING, KFOLDSTATE_PREPROCESS_GLOBAL, KFOLDSTATE_FITTING_GLOBAL, STATE_SAVING, KFOLDSTATE_SCORING_GLOBAL, KFOLDSTATE_PROCESSING_FOLD)

  val CLUSTERING_REGULAR_PREPROCESSING_STATES = List(STATE_LOADING_SRC, STATE_COLLECTING, STATE_PREPROCESS_SRC)
  val ALL_CLUSTERING_TRAIN_STATES = List(STATE_FITTING, STATE_SAVING, STATE_SCORING)

  /**
   * Ensembling scores before saving, while the training lists save and then score.
   */
  val ENSEMBLE_STATES = List(STATE_ENSEMBLING, STATE_SCORING, STATE_SAVING)
}
