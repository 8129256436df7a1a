/*
 * Returns a window of a recipe's text payload with each line annotated with a hash prefix, along
 * with the payload's total line count and the MD5 of the whole payload. execute first applies the
 * recipe patch guard, then loads the payload and splits it into lines. It clamps the requested
 * window to the lines that exist and annotates only that slice with SimpleTextPatcher. The MD5 and
 * the line count always describe the full payload, whatever window is requested. getWt1Event
 * reports the read with a hashed recipe name.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeCategoryGuards;
import com.daltetra.dip.server.cobuild.tools.common.CobuildTextRecipePayloadService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetRecipeTextPayloadTool
    extends CobuildTool<CobuildGetRecipeTextPayloadTool.Request, CobuildGetRecipeTextPayloadTool.Result>
{
    public static final String TOOL_NAME = "get_recipe_text_payload";
    /**
     * Page size used when maxLineCount is absent.
     */
    private static final int DEFAULT_MAX_LINE_COUNT = 500;

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return a recipe text payload with line hash prefixes and the MD5 of the full payload. Use this before applying a text patch.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetRecipeTextPayloadTool();
        }
    };

    @Autowired
    private CobuildTextRecipePayloadService textRecipePayloadService;
    @Autowired
    private CobuildRecipeCategoryGuards cobuildRecipeCategoryGuards;

    public record Request(
        @JsonSchemaDoc("Name of the recipe.")
        @NotBlank
        String recipeName,

        @JsonSchemaDoc("First payload line to include (0-based). Default: 0.")
        @Min(0)
        @Nullable
        Integer fromLine,

        @JsonSchemaDoc("Maximum number of payload lines to return. Default: 500.")
        @Min(1)
        @Nullable
        Integer maxLineCount
    ) {
        @NotBlank
        public String recipeName() {
            return recipeName;
        }

        @Min(0)
        @Nullable
        public Integer fromLine() {
            return fromLine;
        }

        @Min(1)
        @Nullable
        public Integer maxLineCount() {
            return maxLineCount;
        }
    }

    public record Result(
        String recipeName,
        int totalLineCount,
        String contentWithHashLines,
        String contentMd5
    ) {}

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The recipe name is sent as a hash code, not as raw text.
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(request.recipeName()));
        return new CobuildWt1Event("cobuild-recipe-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // This read uses the same guard as patching, and it runs before the payload is fetched.
        cobuildRecipeCategoryGuards.checkRecipePatchAllowed(context.authCtx(), context.projectKey(), request.recipeName());
        CobuildTextRecipePayloadService.TextRecipePayload textPayload =
            textRecipePayloadService.getTextPayload(context.authCtx(), context.projectKey(), request.recipeName());

        // A null payload is treated as empty text. The MD5 below is computed on this value.
        String payload = StringUtils.defaultString(textPayload.payload());
        // An empty payload gives zero lines, where split alone would give one empty line. The -1
        // limit keeps trailing empties, so "a\nb\n" gives 3 lines, the last one empty.
        String[] allLines = payload.isEmpty() ? new String[0] : payload.split("\n", -1);
        int totalLineCount = allLines.length;

        // fromLine is clamped to the line count. For example, fromLine 900 on a 700-line payload
        // gives start 700.
        int start = Math.min(request.fromLine() != null ? request.fromLine() : 0, totalLineCount);
        // The window is capped at the remaining lines. With 700 lines, fromLine 650 and the
        // default of 500, end is 650 + min(500, 50) = 700. With start 700, end is also 700.
        int end = start + Math.min(request.maxLineCount() != null ? request.maxLineCount() : DEFAULT_MAX_LINE_COUNT, totalLineCount - start);

        String contentSlice;
        // Only reached when start equals totalLineCount, meaning the window starts at or past the
        // end of the payload.
        if (start >= end) {
            contentSlice = "";
        } else {
            contentSlice = String.join("\n", Arrays.copyOfRange(allLines, start, end));
        }

        String contentWithHashLines;
        if (totalLineCount == 0 || start >= end) {
            contentWithHashLines = "";
        } else {
            contentWithHashLines = SimpleTextPatcher.annotateOriginalContent(contentSlice, start + 1, totalLineCount);
        }

        return new Result(
            request.recipeName(),
            totalLineCount,
            contentWithHashLines,
            SimpleTextPatcher.md5sum(payload)
        );
    }
}
