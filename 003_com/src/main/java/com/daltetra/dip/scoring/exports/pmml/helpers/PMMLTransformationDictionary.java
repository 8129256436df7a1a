/*
 * Builds a PMML TransformationDictionary. fromPreprocessing seeds the derived-field list from the
 * preprocessing pipeline and attaches the logit DefineFunction. The tree methods then append the
 * subtracted derived fields produced for each tree. The add methods call addAll on DerivedField,
 * so that list must already be set, for example by fromPreprocessing. Otherwise they throw a
 * NullPointerException.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;

import java.util.List;
import java.util.Map;

public class PMMLTransformationDictionary {

    @XML.Element
    public List<PMMLDerivedField> DerivedField;
    @XML.Element
    PMMLLogitFunction.PMMLDefineFunctionLogit DefineFunction;

    public static PMMLTransformationDictionary fromPreprocessing(PreprocessingPipeline pipe, Map<String, Normalization.Action> actions, boolean castToFloat) {
        PMMLTransformationDictionary dict = new PMMLTransformationDictionary();
        dict.DerivedField = PMMLPreprocessing.getDerivedFields(pipe, actions, castToFloat);
        dict.DefineFunction = new PMMLLogitFunction.PMMLDefineFunctionLogit();
        return dict;
    }

    /**
     * Each tree is named by its array index, so trees[2] is named "2". Its fields are appended in
     * index order.
     */
    public <T> void addDerivedFieldsForTrees(DecisionTreeModel<T>[] trees, String[] colNames) {
        for (int treeIndex = 0; treeIndex < trees.length; treeIndex ++){
            String treeName = Integer.toString(treeIndex);
            addDerivedFieldsForTree(trees[treeIndex], treeName, colNames);
        }
    }

    /**
     * Each row of trees holds one tree per class. A one-tree row is named by its row index alone.
     * Wider rows are named "classIndex:treeIndex", so class 1 of row 3 becomes "1:3". An empty row
     * adds nothing.
     */
    public <T> void addDerivedFieldsForTrees(DecisionTreeModel<T>[][] trees, String[] colNames) {
        for (int treeIndex=0; treeIndex < trees.length; treeIndex++) {
            DecisionTreeModel<T>[] treesForAllClasses = trees[treeIndex];
            if (treesForAllClasses.length == 1) {
                DecisionTreeModel<T> tree = treesForAllClasses[0];
                String treeName = Integer.toString(treeIndex);
                addDerivedFieldsForTree(tree, treeName, colNames);
            } else {
                for (int classIndex=0; classIndex < treesForAllClasses.length; classIndex++){
                    String treeName = String.format("%d:%d",classIndex, treeIndex);
                    addDerivedFieldsForTree(treesForAllClasses[classIndex], treeName, colNames);
                }
            }
        }
    }

    /**
     * A fresh generator is created per tree and receives this treeName. Its fields are appended
     * after everything already in DerivedField, so repeated calls accumulate and never replace.
     */
    private <T> void addDerivedFieldsForTree(DecisionTreeModel<T> tree, String treeName, String[] colNames) {
        PMMLSubtractedDerivedFieldGenerator<T> generator = new PMMLSubtractedDerivedFieldGenerator<>(tree, treeName, colNames);
        List<PMMLDerivedField> derivedFields = generator.generateDerivedFields();
        this.DerivedField.addAll(derivedFields);
    }
}
