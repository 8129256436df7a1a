/*
 * Abstract holder pairing a version id and active flag with one typed snippet.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.model.ModelSnippetData;

public abstract class SMVersionHeader<T extends ModelSnippetData> {
    public String versionId;
    public boolean active;
    public T snippet;
}
