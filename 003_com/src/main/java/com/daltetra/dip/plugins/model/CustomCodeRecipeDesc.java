/*
 * Describes a custom code recipe on top of RecipeDesc: its language (one of six
 * CustomRecipeLanguage values), code mode, recipe class, the selectableFrom strings for datasets,
 * folders, saved models, ML models and promptable models, parameter definitions with their
 * template, module and Python setup, optional cobuild settings and a default hash propagation
 * behavior.
 */
package com.daltetra.dip.plugins.model;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.code.scala.CodeMode;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class CustomCodeRecipeDesc extends RecipeDesc {
	@JSON.FileTransient
	public String id;
	public CustomRecipeLanguage kind;
	public CodeMode codeMode;
	public String recipeClass;
	public boolean showInputsPane = false;
	public String selectableFromDataset;
	public String selectableFromFolder;
	public String selectableFromSavedModel;
	public String selectableFromMLModel;
	public String selectableFromPromptableModel;
	public List<ParamDesc> params = new ArrayList<>();
	public String paramsTemplate;
	public String paramsModule;
	public String paramsPythonSetup;

	/**
	 * Null means no cobuild settings were given, which callers must treat apart from a present
	 * object whose supported flag is false.
	 */
	@Nullable
	public CobuildSettings cobuild;

	public static class CobuildSettings {
		public boolean supported;
	}

	public SerializedRecipe.RecipeHashPropagationBehavior defaultHashPropagationBehavior;
	
	/**
	 * Starts empty, like params, so both can be iterated without a null check.
	 */
	public List<String> resourceKeys = new ArrayList<>();
	
	public static enum CustomRecipeLanguage {
		PYTHON, R, JULIA, PYSPARK, SPARK_SCALA, JAVA
	}
}
