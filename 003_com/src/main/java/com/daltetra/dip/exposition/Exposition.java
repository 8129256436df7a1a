/*
 * Pairs an exposition type name with its type-specific parameters, and offers fluent setters and
 * typed access to those parameters.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class Exposition {
	public String type;
	public ExpositionParams params;

	public Exposition() {
	}

	public Exposition(String type, ExpositionParams params) {
		this.type = type;
		this.params = params;
	}

	/**
	 * Existing params are cast to the requested class, which throws ClassCastException on a
	 * mismatch. With no params it returns a fresh instance from the no-arg constructor, which is
	 * not stored back, or null if reflection fails.
	 */
	public <T extends ExpositionParams> T getParamsAs(Class<T> clazz) {
		if (params != null) {
			return clazz.cast(params);
		}
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

    public Exposition withType(String type) {
        this.type = type;
        return this;
    }

    public Exposition withParams(ExpositionParams params) {
        this.params = params;
        return this;
    }

	public JsonObject getSensitiveSettings() {
		return JSON.toJsonObject(this);
	}
}
