/*
 * Defines how recipe code payloads are rewritten when a dataset is renamed: each implementation
 * names the recipe types it handles, says whether a payload needs rewriting and returns the
 * rewritten payload. Two shared helpers supply a size guard and the text of the rename note.
 */
package com.daltetra.dip.server.datasets.renaming.code;

import com.daltetra.dip.DKUApp;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public interface CodeRenamer {

    List<String> getRecipeTypes();
    boolean requiresRenaming(String payload);

    String updatePayload(String payload);

    default boolean shouldSkipRenamingForPayload(String payload) {
        // By default, any payload bigger than 100K will not get analyzed
        long maxBytesSizeForRenaming = DKUApp.getParams().getLongParam("dku.fileSizeBytesLimit.datasetRenaming", 100 * 1024L);
        // A payload is skipped when null or when its UTF-8 byte count, not its character count,
        // exceeds the limit; one of exactly 102400 bytes under the default is still analyzed.
        return (payload == null || maxBytesSizeForRenaming < payload.getBytes(StandardCharsets.UTF_8).length);
    }

    /**
     * Null or empty user drops the " by " part and null date drops the " on " part, so ("a", "b",
     * null, null) gives "Dataset a renamed to b\n". The result always ends with a newline.
     */
    static String getReplacementMessage (String oldName, String newName, String user, Date date) {
        StringBuilder sb = new StringBuilder("Dataset ").
                append(oldName).
                append(" renamed to ").
                append(newName);

        if (StringUtils.isNotEmpty(user))   sb.append(" by ").append(user);
        if (date != null)                   sb.append(" on ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        sb.append("\n");

        return sb.toString();
    }

}
