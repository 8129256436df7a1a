/*
 * Holds the texts shown for one function or control. It is built by chaining with-methods, each of
 * which sets fields on the same object and returns it.
 */
package com.google.refine.grel;

import java.util.ArrayList;
import java.util.List;

/**
 * Documentation of a function or control, as listed to the users. Texts with a translation id
 * are translated when listed.
 */
public class Documentation {

    public String description;
    public String descriptionTranslationId;
    public String params;
    public String returns;
    public String returnsTranslationId;
    public String category;
    public String categoryTranslationId;
    /**
     * The list is final but open to additions. withExample appends, so examples stay in call
     * order.
     */
    public final List<Example> examples = new ArrayList<>();
    /**
     * The deprecation fields and hidden have no with-method and are set directly on the public
     * fields.
     */
    public boolean deprecated;
    public String deprecationNotice;
    public String deprecationNoticeTranslationId;
    public boolean hidden;

    public Documentation(String description) {
        this.description = description;
    }

    public Documentation(String descriptionTranslationId, String description) {
        this.descriptionTranslationId = descriptionTranslationId;
        this.description = description;
    }

    /**
     * Several parameters are listed comma-separated.
     */
    public Documentation withParams(String... params) {
        // withParams("number a", "number b") stores "number a, number b". A second call replaces
        // the stored text rather than adding to it.
        this.params = String.join(", ", params);
        return this;
    }

    public Documentation withReturns(String returns) {
        this.returns = returns;
        return this;
    }

    /**
     * The id comes first, matching the two-argument constructor and withCategory.
     */
    public Documentation withReturns(String returnsTranslationId, String returns) {
        this.returnsTranslationId = returnsTranslationId;
        this.returns = returns;
        return this;
    }

    public Documentation withCategory(String category) {
        this.category = category;
        return this;
    }

    /**
     * The id argument comes before the fallback text, as in the other two-argument forms, so
     * swapping them would store the id as the shown category.
     */
    public Documentation withCategory(String categoryTranslationId, String category) {
        this.categoryTranslationId = categoryTranslationId;
        this.category = category;
        return this;
    }

    public Documentation withExample(Example example) {
        this.examples.add(example);
        return this;
    }
}
