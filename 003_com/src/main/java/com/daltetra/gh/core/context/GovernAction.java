package com.daltetra.gh.core.context;

import com.daltetra.gh.core.models.history.ActionType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the action that a request-mapped method performs. GovernActionContextAspect reads it and
 * attaches a GovernActionContext with this action type; methods without it get
 * ActionType.UNKNOWN.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface GovernAction {
    ActionType value();
}
