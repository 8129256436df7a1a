/*
 * Packages a named set of rules for reuse. The constructor gives the template a random 8-character
 * id and stores a JSON.deepCopy of each rule with a fresh random id in place of the source rules.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@UIModel
public class DataQualityTemplate {
    @JSON.FileTransient
    String id;
    String name;
    String description;
    List<DataQualityRule> rules;

    public DataQualityTemplate(String displayName, String description, List<DataQualityRule> rules) {
        this.id = SecretKeyGenerator.generate(8);
        this.name = displayName;
        // A null description becomes an empty string.
        this.description = description != null ? description : "";
        this.rules = cleanRulesForTemplateConfig(rules);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<DataQualityRule> getRules() {
        return rules;
    }

    public DataQualityTemplate withRules(List<DataQualityRule> rules) {
        // Unlike the constructor, this neither copies the rules nor gives them new ids; only the
        // list itself is copied.
        this.rules = new ArrayList<>(rules);
        return this;
    }

    private List<DataQualityRule> cleanRulesForTemplateConfig(List<DataQualityRule> rules) {
        return rules.stream()
                .map(rule -> JSON.deepCopy(rule).withId(SecretKeyGenerator.generate(8)))
                .collect(Collectors.toList());
    }
}
