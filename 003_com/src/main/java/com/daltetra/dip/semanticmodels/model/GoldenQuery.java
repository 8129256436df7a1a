package com.daltetra.dip.semanticmodels.model;

import com.daltetra.dip.coremodel.NiceVersionTag;

/**
 * A question with a known good SQL answer, used to better translate future questions with the same intent
 */
public class GoldenQuery {
    public String name;
    public String description;

    public String question;
    public String generatedSql;

    /**
     * Null until assigned, because no tag is created here.
     */
    public NiceVersionTag created;
}
