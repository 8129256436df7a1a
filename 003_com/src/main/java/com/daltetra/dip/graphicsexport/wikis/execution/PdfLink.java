/*
 * Value object for a link found in a wiki PDF. It either points to a wiki article by id or to an
 * external URL. The two factories each set only one of articleId or url and leave the other null.
 * equals and hashCode compare the same three fields, so equal links also hash alike in hash-based
 * collections.
 */
package com.daltetra.dip.graphicsexport.wikis.execution;

import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class PdfLink {

    private boolean internalLink;
    private String url;
    private String articleId;

    public boolean isInternalLink() {
        return internalLink;
    }

    public String getUrl() {
        return url;
    }

    public String getArticleId() {
        return articleId;
    }

    /**
     * Internal link: internalLink is true, the article id is set and url stays null.
     */
    public static PdfLink articleLink(String articleId) {
        PdfLink ret = new PdfLink();
        ret.internalLink = true;
        ret.articleId = articleId;
        return ret;
    }

    /**
     * External link: internalLink is false, the url is set and articleId stays null.
     */
    public static PdfLink urlLink(String url) {
        PdfLink ret = new PdfLink();
        ret.internalLink = false;
        ret.url = url;
        return ret;
    }

    @Override
    public String toString() {
        return String.format("PdfLink(internalLink: '%b', url: '%s', articleId: '%s')", internalLink, url, articleId);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals to keep the hashCode contract.
        return new HashCodeBuilder()
                .append(url)
                .append(articleId)
                .append(internalLink)
                .hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PdfLink pdfLink = (PdfLink) o;
        return internalLink == pdfLink.internalLink &&
                Objects.equals(url, pdfLink.url) &&
                Objects.equals(articleId, pdfLink.articleId);
    }
}
