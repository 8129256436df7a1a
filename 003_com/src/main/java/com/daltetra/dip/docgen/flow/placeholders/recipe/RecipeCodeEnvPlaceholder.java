/*
 * Describes, as document text, how a recipe picks its code environment, based on the code env
 * selection held in the recipe params. Recipes whose params carry no such selection get
 * BadTemplatePlaceholderException. The nested HasCodeEnv reports as a boolean whether that
 * selection exists, so a template can check it before asking for the text.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;

import java.io.IOException;

public class RecipeCodeEnvPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
	@Override public Class<SerializedRecipe> getInputType() { return SerializedRecipe.class; }

	@Override
	public PlaceholderOutput.Text resolve(final FlowDocumentContext context, final SerializedRecipe recipe) throws PlaceholderExpectedException {
		if (recipe.params instanceof ParamsWithSelectableCodeEnv) {
			final CodeEnvSelection codeEnvSelection = ((ParamsWithSelectableCodeEnv) recipe.params).getCodeEnvSelection();
			switch (codeEnvSelection.envMode) {
				case USE_BUILTIN_MODE:
					return new PlaceholderOutput.Text("DSS builtin env");
				// For an inherited env, the language from the recipe's registered meta picks the
				// project's default env for that language from the project settings. A null
				// default is shown with the same builtin label as USE_BUILTIN_MODE.
				case INHERIT: {
					String codeEnv;
					try {
						RecipeMeta recipeMeta = RecipeRegistry.getMeta(recipe);
						if (recipeMeta instanceof MetaWithSelectableCodeEnv) {
							final CodeEnvModel.EnvLang lang = ((MetaWithSelectableCodeEnv) recipeMeta).getEnvLang();
							codeEnv = new CodeEnvSelector().getProjectDefault(lang, context.serializedProject.settings.codeEnvs);
						} else {
							// Leaves the switch when the recipe meta has no env language, so
							// control reaches the exception at the end of the method.
							break;
						}
						codeEnv = (codeEnv == null) ? "DSS builtin env" : codeEnv;
					} catch (IOException e) {
						// An IOException from the lookups in this block becomes
						// PlaceholderExpectedException.
						throw new PlaceholderExpectedException("Couldn't retrieve project default code env");
					}

					return new PlaceholderOutput.Text("Inherited from project default (" + codeEnv + ")");
				}
				case EXPLICIT_ENV:
					return new PlaceholderOutput.Text("Explicit selection: " + codeEnvSelection.envName);
			}
		}
		// Reached for params without a code env selection, for an inherit case whose meta has no
		// env language, and for any env mode not handled above.
		throw new BadTemplatePlaceholderException("Placeholder not available for recipe " + recipe.getDisplayName() + ". Recipe type " + recipe.type + " do not have code env.");
	}

	public static class HasCodeEnv implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
		@Override public Class<SerializedRecipe> getInputType() { return SerializedRecipe.class; }

		@Override
		public PlaceholderOutput.Text resolve(final FlowDocumentContext flowDocumentContext, final SerializedRecipe recipe) throws PlaceholderExpectedException {
			return PlaceholderOutputFactory.makeBoolean(recipe.params instanceof ParamsWithSelectableCodeEnv);
		}
	}

}
