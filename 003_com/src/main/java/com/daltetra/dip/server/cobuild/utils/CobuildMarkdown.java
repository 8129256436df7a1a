/*
 * Builds Markdown links for chat output, escaping the label so brackets and backslashes in names
 * cannot end the link text early. Dashboard links use a dashboard: reference when no page is
 * given. Otherwise they use a URL-encoded view path ending in the page id.
 */
package com.daltetra.dip.server.cobuild.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.web.util.UriUtils;

public final class CobuildMarkdown {
    private CobuildMarkdown() {
    }

    public static String markdownLink(String label, String href) {
        return "[%s](%s)".formatted(escapeMarkdownLinkLabel(label), href);
    }

    public static String dashboardLinkMarkdown(
        String projectKey,
        String dashboardId,
        String dashboardName,
        @Nullable String pageId
    ) {
        // A blank dashboard name falls back to the id as the label.
        String label = StringUtils.defaultIfBlank(dashboardName, dashboardId);
        if (StringUtils.isBlank(pageId)) {
            return markdownLink(label, "dashboard:" + dashboardId);
        }

        String href = "/projects/%s/dashboards/%s/view/".formatted(
            UriUtils.encodePathSegment(projectKey, StandardCharsets.UTF_8),
            UriUtils.encodePathSegment(dashboardId, StandardCharsets.UTF_8)
        );
        if (StringUtils.isNotBlank(pageId)) {
            href += UriUtils.encodePathSegment(pageId, StandardCharsets.UTF_8);
        }
        return markdownLink(label, href);
    }

    private static String escapeMarkdownLinkLabel(String text) {
        return text
            .replace("\\", "\\\\")
            .replace("[", "\\[")
            .replace("]", "\\]");
    }
}
