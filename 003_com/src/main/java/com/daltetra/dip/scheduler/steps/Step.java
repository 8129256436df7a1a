/*
 * Holds one scenario step's configuration: its identity, enable flag, run conditions, retry
 * settings, display colours and type-specific params. The fluent with* methods set a field and
 * return the same instance, so calls can be chained. withId shortens oversized ids, and
 * withRunConditionType maps DISABLED onto the enable flag. registerAdapter installs a Gson-based
 * adapter with the JSON utility. Its deserializer rebuilds a Step through those setters and finds
 * the params class in StepRegistry by the step type; its serializer writes every field back out.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.scheduler.reports.ReportItem.Outcome;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class Step {
	
	/**
	 * DISABLED is not stored as a run condition type: withRunConditionType turns it into
	 * enabled=false with the default conditions.
	 */
	public static enum RunConditionType {
		DISABLED, RUN_ALWAYS, RUN_IF_STATUS_MATCH, RUN_CONDITIONALLY
	}
	
    /**
     * Upper bound on id length, enforced by ensureIdNotOversize.
     */
    private static final int ID_MAX_LENGTH = 2000;

	public String id;
	public boolean enabled = true;
	public String type;
	public String name;
	public String description;
	private String comment;
	private boolean alwaysShowComment;
	/**
	 * This default and the statuses default below (SUCCESS and WARNING) are the same values that
	 * setDefaultRunConditions restores.
	 */
	public RunConditionType runConditionType = RunConditionType.RUN_IF_STATUS_MATCH;
	public List<Outcome> runConditionStatuses = Lists.newArrayList(Outcome.SUCCESS, Outcome.WARNING);
	public String runConditionExpression;
	/**
	 * Defaults to 0; the deserializer overwrites it only when maxRetriesOnFail is present and not
	 * null.
	 */
	public int maxRetriesOnFail;
	/**
	 * The default of 10 is kept when the JSON omits delayBetweenRetries or gives null for it.
	 */
	public int delayBetweenRetries = 10;
	public boolean resetScenarioStatus = false;
	public StepParams params;
	public String mainColor;
	public String secondaryColor;

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public String getComment() {
		return comment;
	}
	
	public boolean getAlwaysShowComment() {
		return alwaysShowComment;
	}

	public StepParams getParams() {
		return params;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public RunConditionType getRunConditionType() {
		return runConditionType;
	}

	public List<Outcome> getRunConditionStatuses() {
		return runConditionStatuses;
	}

	public String getRunConditionExpression() {
		return runConditionExpression;
	}

	public int getMaxRetriesOnFail() {
		return maxRetriesOnFail;
	}

    public String getMainColor() {
        return mainColor;
    }
    

    public String getSecondaryColor() {
        return secondaryColor;
    }

	public int getDelayBetweenRetries() {
		return delayBetweenRetries;
	}

	public boolean resetsScenarioStatus() {
		return resetScenarioStatus;
	}

	/**
	 * Casts params to the requested subtype. Params of another class make Class.cast throw
	 * ClassCastException, while null params return null.
	 */
	public <T extends StepParams> T getParamsAs(Class<T> clazz) {
	    return clazz.cast(params);
	}
	
	public Step withType(String type) {
		this.type = type;
		return this;
	}

    /**
     * Null and ids of at most 2000 chars are returned unchanged. A longer id keeps a prefix and
     * gets '_' plus the 32-char MD5 hex of the whole id, so distinct long ids still differ with
     * high probability. Example: a 2500-char id keeps its first 2000-32-2 = 1966 chars, giving
     * 1966+1+32 = 1999 chars.
     */
    public static String ensureIdNotOversize(final String id) {
        if (id != null && id.length() > ID_MAX_LENGTH) {
            final String md5 = DigestUtils.md5Hex(id);
            return id.substring(0, ID_MAX_LENGTH - md5.length() - 2) + "_" + md5;
        } else {
            return id;
        }
    }
    
	/**
	 * Every id set here, including ids read by the deserializer, passes through
	 * ensureIdNotOversize.
	 */
	public Step withId(String idParam) {
		this.id = ensureIdNotOversize(idParam);
		return this;
	}

	public Step withName(String name) {
		this.name = name;
		return this;
	}

	public Step withDescription(String description) {
		this.description = description;
		return this;
	}
	
	public Step withComment(String comment) {
		this.comment = comment;
		return this;
	}
	
	public Step withAlwaysShowComment(boolean alwaysShowComment) {
		this.alwaysShowComment = alwaysShowComment;
		return this;
	}

	public Step withParams(StepParams params) {
		this.params = params;
		return this;
	}

	public Step withMaxRetriesOnFail(int numberRetries) {
		this.maxRetriesOnFail = numberRetries;
		return this;
	}

	public Step withDelayBetweenRetries(int delayBetweenRetries) {
		this.delayBetweenRetries = delayBetweenRetries;
		return this;
	}

    public Step withMainColor(String mainColor) {
        this.mainColor = mainColor;
        return this;
    }

    public Step withSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
        return this;
    }

	/**
	 * Puts the run-condition fields back to their field-initialiser values and leaves enabled
	 * alone. In the shown code, only withRunConditionType calls it, for DISABLED.
	 */
	private void setDefaultRunConditions() {
		this.runConditionType = RunConditionType.RUN_IF_STATUS_MATCH;
		this.runConditionStatuses = Lists.newArrayList(Outcome.SUCCESS, Outcome.WARNING);
		this.runConditionExpression = null;
		this.resetScenarioStatus = false;
	}

	public Step disableRun() {
		this.enabled = false;
		return this;
	}

	public Step enableRun() {
		this.enabled = true;
		return this;
	}

	/**
	 * Protected, unlike disableRun and enableRun; the deserializer uses it for the enabled key.
	 */
	protected Step withEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/**
	 * DISABLED is stored as enabled=false and resets runConditionType, statuses, expression and
	 * resetScenarioStatus to their defaults, so the stored type stays RUN_IF_STATUS_MATCH. Every
	 * other value is stored as given and does not change enabled.
	 */
	protected Step withRunConditionType(RunConditionType type) {
		switch (type) {
			case DISABLED:
				setDefaultRunConditions();
				this.enabled = false;
				break;
			default:
				this.runConditionType = type;
		}
		return this;
	}

	protected Step withResetsScenarioStatus(boolean resetStatus) {
		this.resetScenarioStatus = resetStatus;
		return this;
	}

	protected Step withRunConditionExpression(String expression) {
		this.runConditionExpression = expression;
		return this;
	}

	/**
	 * Stores the list reference as given, without copying it.
	 */
	protected Step withRunConditionStatuses(List<Outcome> statuses) {
		this.runConditionStatuses = statuses;
		return this;
	}

    /**
     * Registers the adapter with the JSON utility so Step values are read and written through the
     * two methods below. When the JSON has params, deserializing also needs StepRegistry to
     * resolve the step's type.
     */
    public static void registerAdapter() {
        JSON.registerAdapter(Step.class, new JSON.Adapter<Step>() {
            @Override
            public Step deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                final JsonObject jsonObj = json.getAsJsonObject();
                Step step = new Step();
                // The type is read first and is required, because the params lookup below goes
                // through StepRegistry.getMeta(step), which keys on the type. A missing type key
                // makes get return null and this line fail.
                step = step.withType(jsonObj.get("type").getAsString());

                // Each optional key below is applied only when present and not JSON null, so
                // absent keys leave the Step field defaults in place.
                final JsonElement jsonId = jsonObj.get("id");
                if (jsonId != null && !jsonId.isJsonNull()) {
                    step = step.withId(jsonId.getAsString());
                }

                final JsonElement jsonName = jsonObj.get("name");
                if (jsonName != null && !jsonName.isJsonNull()) {
                    step = step.withName(jsonName.getAsString());
                }

                final JsonElement jsonDescription = jsonObj.get("description");
                if (jsonDescription != null && !jsonDescription.isJsonNull()) {
                    step = step.withDescription(jsonDescription.getAsString());
                }

                final JsonElement jsonEnabled = jsonObj.get("enabled");
                if (jsonEnabled != null && !jsonEnabled.isJsonNull()) {
                    step = step.withEnabled(jsonEnabled.getAsBoolean());
                }

                final JsonElement jsonComment = jsonObj.get("comment");
                if (jsonComment != null && !jsonComment.isJsonNull()) {
                    step = step.withComment(jsonComment.getAsString());
                }

                final JsonElement jsonAlwaysShowComment = jsonObj.get("alwaysShowComment");
                if (jsonAlwaysShowComment != null && !jsonAlwaysShowComment.isJsonNull()) {
                    step = step.withAlwaysShowComment(jsonAlwaysShowComment.getAsBoolean());
                }

                final JsonElement jsonRunConditionExpression = jsonObj.get("runConditionExpression");
                if (jsonRunConditionExpression != null && !jsonRunConditionExpression.isJsonNull()) {
                    step = step.withRunConditionExpression(jsonRunConditionExpression.getAsString());
                }

                final JsonElement jsonResetScenarioStatus = jsonObj.get("resetScenarioStatus");
                if (jsonResetScenarioStatus != null && !jsonResetScenarioStatus.isJsonNull()) {
                    step = step.withResetsScenarioStatus(jsonResetScenarioStatus.getAsBoolean());
                }

                final JsonElement jsonRunConditionStatuses = jsonObj.get("runConditionStatuses");
                if (jsonRunConditionStatuses != null && !jsonRunConditionStatuses.isJsonNull()) {
                    step = step.withRunConditionStatuses(
                            (List<Outcome>) ctx.deserialize(jsonRunConditionStatuses, new TypeToken<List<Outcome>>() {
                            }.getType()));
                }

                // Applied after enabled, runConditionExpression, resetScenarioStatus and
                // runConditionStatuses. A DISABLED value therefore forces enabled=false and resets
                // those three condition fields to defaults, whatever the JSON held for them.
                final JsonElement jsonRunConditionType = jsonObj.get("runConditionType");
                if (jsonRunConditionType != null && !jsonRunConditionType.isJsonNull()) {
                    step = step.withRunConditionType((RunConditionType) ctx.deserialize(jsonRunConditionType, RunConditionType.class));
                }

                final JsonElement jsonDelayBetweenRetries = jsonObj.get("delayBetweenRetries");
                if (jsonDelayBetweenRetries != null && !jsonDelayBetweenRetries.isJsonNull()) {
                    step = step.withDelayBetweenRetries(jsonDelayBetweenRetries.getAsInt());
                }

                final JsonElement jsonNumberRetries = jsonObj.get("maxRetriesOnFail");
                if (jsonNumberRetries != null && !jsonNumberRetries.isJsonNull()) {
                    step = step.withMaxRetriesOnFail(jsonNumberRetries.getAsInt());
                }

                final JsonElement jsonMainColor = jsonObj.get("mainColor");
                if (jsonMainColor != null && !jsonMainColor.isJsonNull()) {
                    step = step.withMainColor(jsonMainColor.getAsString());
                }

                final JsonElement jsonSecondaryColor = jsonObj.get("secondaryColor");
                if (jsonSecondaryColor != null && !jsonSecondaryColor.isJsonNull()) {
                    step = step.withSecondaryColor(jsonSecondaryColor.getAsString());
                }


                // Params are decoded into the class that the meta gives for the step's type, which
                // is why the type must already be set. Unlike the other keys, an explicit JSON
                // null is also passed on to ctx.deserialize.
                final JsonElement jsonParams = jsonObj.get("params");
                if (jsonParams != null) {
                    try {
                        step = step.withParams((StepParams) ctx.deserialize(jsonParams, StepRegistry.getMeta(step).paramsClass()));
                    } catch (final JsonSyntaxException exception) {
                        // For the three variable-setting step types, a params syntax error is
                        // logged and rethrown with a user-facing message that wraps the original.
                        // For any other type, the exception propagates unchanged.
                        if ("define_vars".equals(StepRegistry.getMeta(step).getType())
                            || "set_global_vars".equals(StepRegistry.getMeta(step).getType())
                            || "set_project_vars".equals(StepRegistry.getMeta(step).getType())) {
                            logger.error(exception);
                            throw new JsonSyntaxException(
                                "The field 'Variables' does not contain a valid JSON object.\n(You may need to temporarily set 'Evaluated Variable' to OFF to see it.)",
                                exception);
                        } else {
                            throw exception;
                        }
                    }
                }
                return step;
            }

            // Writes every field, nulls included: Gson's addProperty stores a null String as JSON
            // null. The deserializer skips JSON null, so such values read back as the Step
            // defaults.
            @Override
            public JsonElement serialize(Step step, Type type, JsonSerializationContext ctx) {
                final JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("id", step.getId());
                jsonObj.addProperty("type", step.getType());
                jsonObj.addProperty("name", step.getName());
                jsonObj.addProperty("description", step.getDescription());

                jsonObj.addProperty("enabled", step.getEnabled());

                jsonObj.addProperty("comment", step.getComment());
                jsonObj.addProperty("alwaysShowComment", step.getAlwaysShowComment());

                jsonObj.add("runConditionType", ctx.serialize(step.getRunConditionType(), RunConditionType.class));
                // Written as a raw List, so Gson serializes the Outcome values by their runtime
                // type; the deserializer reads them back with a List<Outcome> type token.
                jsonObj.add("runConditionStatuses", ctx.serialize(step.getRunConditionStatuses(), List.class));
                jsonObj.addProperty("runConditionExpression", step.getRunConditionExpression());
                jsonObj.addProperty("resetScenarioStatus", step.resetsScenarioStatus());

                jsonObj.addProperty("delayBetweenRetries", step.getDelayBetweenRetries());
                jsonObj.addProperty("maxRetriesOnFail", step.getMaxRetriesOnFail());
                jsonObj.addProperty("mainColor", step.getMainColor());
                jsonObj.addProperty("secondaryColor", step.getSecondaryColor());
                // Params are left out when null. Otherwise they are serialized with the params
                // class registered for the step's type, not their runtime class.
                if (step.getParams() != null) {
                    jsonObj.add("params", ctx.serialize(step.getParams(), StepRegistry.getMeta(step).paramsClass()));
                }
                return jsonObj;
            }
        });
    }
    
    private static DKULogger logger = DKULogger.getLogger("dip.code-envs.languages");
}
