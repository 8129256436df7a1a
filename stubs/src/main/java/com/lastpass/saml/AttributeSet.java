/*
 * Stand-in for the SAML client library class AttributeSet, which the registries of this build do
 * not serve: the name id and the attributes of a validated sign-in assertion.
 */
package com.lastpass.saml;

import java.util.List;
import java.util.Map;

public class AttributeSet {
    private final String nameId;
    private final Map<String, List<String>> attributes;

    public AttributeSet(String nameId, Map<String, List<String>> attributes) {
        this.nameId = nameId;
        this.attributes = attributes;
    }

    public String getNameId() {
        return nameId;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
