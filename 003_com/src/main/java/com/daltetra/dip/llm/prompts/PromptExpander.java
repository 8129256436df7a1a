/*
 * Turns a prompt definition, and optionally one dataset row, into LLM chat messages. expand()
 * either wraps a single column value as the user message, or calls getPromptAsChatMessages, which
 * dispatches on the prompt mode to the text-template or structured-template builder. Those
 * builders substitute row values for inputs and inline images from a managed folder as base64.
 * They expand project or global variables through a lazily resolved VariablesContext shared by all
 * calls. When the column factory or row is null, the builders keep placeholders instead of values,
 * which yields a preview of the prompt's shape.
 */
package com.daltetra.dip.llm.prompts;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class PromptExpander {

    /**
     * These three services are injected by the SpringUtils autowire call in each constructor and
     * stay null until then.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private VariablesService variablesService;

    /**
     * When false, expand() bypasses the prompt definition and uses only
     * singleColumnForUnpromptedMode.
     */
    private final boolean promptDrivenLLM;

    private final PromptDef promptDef;
    /**
     * Must be set through setSingleColumnForUnpromptMode before expand() is called for a
     * non-prompt-driven LLM, since that branch reads this column by name.
     */
    private String singleColumnForUnpromptedMode;
    /**
     * Read once at construction (default true); when false, both expandVariables and
     * expandVariable return their input untouched.
     */
    private final boolean expandVariables = DKUApp.getParams().getBoolParam("dku.llm.expandVariablesInPrompt.enabled", true);
    /**
     * Only the four-argument constructor sets this; getInlineImage passes it to the managed-folder
     * handler, so instances built with the other constructor pass null there.
     */
    private AuthCtx authCtx;

    private final String projectKey;

    // Lazily resolved on first use
    private volatile VariablesContext vc;

    /**
     * Double-checked locking on this: the second null check inside the lock stops two threads from
     * both looking up the context. An empty projectKey selects the global context. If the service
     * returns null, vc stays null and the lookup is retried on the next call.
     */
    @VisibleForTesting
    private VariablesContext getVariablesContext() {
        if (vc != null) {
            return vc;
        }
        synchronized (this) {
            if (vc == null) {
                if (StringUtils.isEmpty(projectKey)) {
                    vc = variablesService.getForGlobal();
                } else {
                    vc = variablesService.getForProject(projectKey);
                }
            }
        }
        return vc;
    }


    public PromptExpander(EnrichedLLMStructuredRef enrichedLlmRef, PromptDef promptDef, String projectKey) {
        // Prompt-driven mode is taken from the LLM reference rather than passed explicitly.
        this.promptDrivenLLM = enrichedLlmRef.promptDriven;
        this.promptDef = promptDef;
        this.projectKey = projectKey;
        SpringUtils.getInstance().autowire(this);
    }

    public PromptExpander(AuthCtx authCtx, String projectKey, boolean promptDrivenLLM, PromptDef promptDef) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.promptDrivenLLM = promptDrivenLLM;
        this.promptDef = promptDef;
        SpringUtils.getInstance().autowire(this);
    }

    public void setSingleColumnForUnpromptMode(String name) {
        this.singleColumnForUnpromptedMode = name;
    }

    public String getSingleColumnForUnpromptedMode() {
        return singleColumnForUnpromptedMode;
    }

    /**
     * The non-prompt-driven branch logs the raw cell value at info level and returns before any
     * template or variable expansion.
     */
    public LLMClient.SingleCompletionQuery expand(ColumnFactory cf, Row row) {

        LLMClient.SingleCompletionQuery recordQuery = new LLMClient.SingleCompletionQuery();
        if (!promptDrivenLLM) {
            logger.info("Expanding row with a non prompt-driven LLM");
            logger.info("Column: " + singleColumnForUnpromptedMode);
            logger.info("Column value: " + row.get(cf.column(singleColumnForUnpromptedMode)));
            recordQuery.messages.add(new LLMClient.ChatMessage("user", row.get(cf.column(singleColumnForUnpromptedMode))));
            return recordQuery;
        }
        recordQuery.messages.addAll(getPromptAsChatMessages(cf, row));
        logger.trace(() -> "Built record messages set:" + JSON.prettyLog(recordQuery));
        return recordQuery;
    }

    /**
     * RAW_PROMPT and CHAT are rejected because they have no per-row inputs; any mode not named in
     * the switch yields an empty list.
     */
    public List<LLMClient.ChatMessage> getPromptAsChatMessages(ColumnFactory cf, Row row) {
        List<LLMClient.ChatMessage> messages = new ArrayList<>();
        switch (promptDef.promptMode) {
            case PROMPT_TEMPLATE_TEXT: messages = getTextTemplateMessages(cf, row); break;
            case PROMPT_TEMPLATE_STRUCTURED: messages = getStructuredTemplateMessages(cf, row);  break;
            case RAW_PROMPT: case CHAT: throw new IllegalArgumentException("Cannot expand a prompt without inputs");
        }
        return LLMChatMessageUtils.convertPartsToContentMessagesIfPossible(messages);
    }

    /**
     * Variables are expanded in both templates before inputs are substituted, so row values
     * inserted afterwards are never variable-expanded. Example: template "Summarize {{text}}" with
     * column value "abc" gives the user text "Summarize abc". When cf or row is null the loop
     * skips every input and the {{name}} placeholders stay in place.
     */
    private List<LLMClient.ChatMessage> getTextTemplateMessages(ColumnFactory cf, Row row) {
        String userMessage = expandVariable(promptDef.textPromptTemplate);
        String systemMessage = expandVariable(promptDef.textPromptSystemTemplate);
        List<LLMClient.ChatMessage> messages = new ArrayList<>();

        for (PromptStudio.PromptTemplateInput pti: promptDef.getInputs()) {
            if (cf == null || row == null) {
                continue;
            }
            String data = getInputData(pti, cf, row);
            if (pti.type == PromptStudio.PromptTemplateInputType.TEXT) {
                // String.replace is literal and replaces every occurrence; a null cell becomes an
                // empty string.
                userMessage = userMessage.replace("{{" + pti.name + "}}", data == null ? "" : data);
                if (StringUtils.isNotBlank(systemMessage)) {
                    systemMessage = systemMessage.replace("{{" + pti.name + "}}", data == null ? "" : data);
                }
            }
        }
        if (StringUtils.isNotBlank(systemMessage)) {
            // Image placeholders are not replaced by the loop above; splitTemplateIntoParts turns
            // them into image parts afterwards.
            messages.add(new LLMClient.ChatMessage("system", splitTemplateIntoParts(systemMessage, cf, row)));
        }
        messages.add(new LLMClient.ChatMessage("user", splitTemplateIntoParts(userMessage, cf, row)));
        return messages;
    }

    /**
     * Builds an optional system prefix, then one user/assistant pair per example, then a final
     * user message built from the row.
     */
    private List<LLMClient.ChatMessage> getStructuredTemplateMessages(ColumnFactory cf, Row row) {
        List<LLMClient.ChatMessage> messages = new ArrayList<>();
        if (StringUtils.isNotBlank(promptDef.structuredPromptPrefix)) {
            messages.add(new LLMClient.ChatMessage("system", Collections.singletonList(new LLMClient.ChatMessagePart().withText(promptDef.structuredPromptPrefix))));
        }

        for (PromptStudio.StructuredPromptTemplateExample example: promptDef.structuredPromptExamples) {
            // Each example must supply exactly one value per prompt input, in the same order, or
            // the whole expansion fails.
            if (example.inputs.size() != promptDef.getInputs().size()) {
                throw new IllegalArgumentException("Example has " +
                        example.inputs.size() + " inputs but prompt has " +
                        promptDef.getInputs().size() + " inputs");
            }
            // Example: inputs named "title" and "body" with example values "A" and "B" give the
            // user text "title: A\nbody: B\n"; unnamed inputs get no label.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < promptDef.getInputs().size(); i++) {
                PromptStudio.PromptTemplateInput input  = promptDef.getInputs().get(i);
                if (StringUtils.isNotEmpty(input.name)) {
                    sb.append(input.name);
                    sb.append(": ");
                }
                sb.append(example.inputs.get(i)).append("\n");
            }
            messages.add(new LLMClient.ChatMessage("user", Collections.singletonList(new LLMClient.ChatMessagePart().withText(sb.toString()))).withIsPartOfExample());
            messages.add(new LLMClient.ChatMessage("assistant", Collections.singletonList(new LLMClient.ChatMessagePart().withText(example.output))).withIsPartOfExample());
        }
        // The returned list is ignored; this works because expandChatMessage edits each message in
        // place. It runs before the final row message is added, so row data is not
        // variable-expanded.
        expandVariables(messages);

        // Add final messages with the inputs placeholders
        List<LLMClient.ChatMessagePart> parts = new ArrayList<>();
        // Resolved once per call and reused for every image input.
        AnyLoc imageFolderLoc = getImageFolderLoc();
        for (int idx = 0; idx < promptDef.getInputs().size(); idx++) {
            StringBuilder sb = new StringBuilder();
            PromptStudio.PromptTemplateInput input  = promptDef.getInputs().get(idx);
            if (StringUtils.isNotEmpty(input.name)) {
                sb.append(input.name + ": ");
            }
            LLMClient.ChatMessagePart part = new LLMClient.ChatMessagePart();
            if (cf != null && row != null) {
                String data = getInputData(input, cf, row);
                if (input.type == PromptStudio.PromptTemplateInputType.IMAGE) {
                    // The label text goes in its own part before the image parts; the
                    // missing-folder check runs only when an IMAGE input is met with row data.
                    parts.add(new LLMClient.ChatMessagePart().withText(sb.toString()));
                    if (imageFolderLoc == null) {
                        throw new IllegalArgumentException("No image folder selected");
                    }
                    List<String> imagePaths = convertInputToList(data);
                    for (String imagePath: imagePaths) {
                        String inlineImage = getInlineImage(imageFolderLoc.getProjectKey(), imageFolderLoc.getId(), imagePath);
                        String fileExtension = FilenameUtils.getExtension(imagePath);
                        parts.add(new LLMClient.ChatMessagePart().withInlineImageFromExtension(inlineImage, fileExtension));
                    }
                } else {
                    sb.append(data);
                    parts.add(part.withText(sb.toString()));
                }
            } else {
                // Preview placeholder: the first input, named "title", gives "title: {value for
                // input #1 (title)}".
                sb.append("{value for input #").append("%s".formatted(idx + 1));
                if (StringUtils.isNotEmpty(input.name)) {
                    sb.append(" (%s)".formatted(input.name));
                }
                sb.append("}");
                parts.add(part.withText(sb.toString()));
            }
        }
        messages.add(new LLMClient.ChatMessage("user", parts));
        return messages;
    }

    /**
     * The column is looked up under promptDef.getInputName(input), which may differ from
     * input.name. A missing column throws with the list of available column names, and a null
     * input returns null.
     */
    private String getInputData(PromptStudio.PromptTemplateInput input, ColumnFactory cf, Row row) {
        if (input == null || cf == null || row == null) {
            return null;
        }
        String inputName = promptDef.getInputName(input);
        Column mc = cf.getColumn(inputName);
        if (mc == null) {
            throw new IllegalArgumentException("Input " + input.name + " not found among " + String.join(",", Lists.newArrayList(cf.columns()).stream().map(Column::getName).collect(Collectors.joining(","))));
        }
        return row.get(mc);
    }

    @VisibleForTesting
    List<LLMClient.ChatMessagePart> splitTemplateIntoParts(String template, ColumnFactory cf, Row row) {
        // Matches only {{image:...}} placeholders, and the inputName group includes the "image:"
        // prefix, so inputs are looked up by the full "image:x" name. Example: "Describe
        // {{image:pic}} now" gives a text part "Describe ", the image parts for that input, then a
        // text part " now".
        Pattern pattern = Pattern.compile("\\{\\{(?<inputName>(?<type>image):[^}]+)\\}\\}");
        Matcher matcher = pattern.matcher(template);
        List<LLMClient.ChatMessagePart> parts = new ArrayList<>();

        AnyLoc imageFolderLoc = getImageFolderLoc();

        int pointerIndex = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // Text between matches is copied as its own part, and pointerIndex marks where the
            // previous match ended.
            if (start > pointerIndex) {
                parts.add(new LLMClient.ChatMessagePart().withText(template.substring(pointerIndex, start)));
            }
            String type = matcher.group("type");
            String inputName = matcher.group("inputName");
            PromptStudio.PromptTemplateInput input = promptDef.getInputByName(inputName);

            // With no row, the placeholder is written back as text so the preview still shows
            // where the image goes.
            if (cf != null && row != null) {
                String data = getInputData(input, cf, row);
                if ("image".equals(type)) {
                    if (imageFolderLoc == null) {
                        throw new IllegalArgumentException("No image folder selected");
                    }
                    List<String> imagePaths = convertInputToList(data);
                    for (String imagePath: imagePaths) {
                        String inlineImage = getInlineImage(imageFolderLoc.getProjectKey(), imageFolderLoc.getId(), imagePath);
                        String fileExtension = FilenameUtils.getExtension(imagePath);
                        parts.add(new LLMClient.ChatMessagePart().withInlineImageFromExtension(inlineImage, fileExtension));
                    }
                }
            } else {
                parts.add(new LLMClient.ChatMessagePart().withText("{{" + inputName + "}}"));
            }

            pointerIndex = end;
        }
        // Any text after the last placeholder, or the whole template when nothing matched, becomes
        // the final text part.
        if (pointerIndex < template.length()) {
            parts.add(new LLMClient.ChatMessagePart().withText(template.substring(pointerIndex)));
        }
        return parts;
    }

    @VisibleForTesting
    AnyLoc getImageFolderLoc() {
        // Returns null when no image folder is configured; callers throw only if an image input
        // then needs it.
        if (promptDef.imageFolderId == null) {
            return null;
        }
        return AnyLoc.resolveSmart(projectKey, promptDef.imageFolderId);
    }

    /**
     * Looks up the folder inside a read transaction, then reads the whole file through a handler
     * built with authCtx and base64-encodes it in memory. Any failure in either step is logged and
     * returns an empty string instead of throwing.
     */
    @VisibleForTesting
    String getInlineImage(String projectKey, String folderId, String imagePath) {
        ManagedFolder mf;
        try(Transaction t = transactionService.beginRead()) {
            mf = managedFolderDAO.getMandatoryUnsafe(projectKey, folderId);
        } catch (Exception e) {
            logger.error("Unable to fetch managed folder %s.%s".formatted(projectKey, folderId), e);
            return "";
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx);
             InputStream is = handler.getInputStream(imagePath).rawStream()) {
            byte[] sourceBytes = IOUtils.toByteArray(is);
            return Base64.getEncoder().encodeToString(sourceBytes);
        } catch (Exception e) {
            logger.error("Unable to read image data and convert it to base64", e);
            return "";
        }
    }

    /**
     * A trimmed value wrapped in square brackets is parsed as a JSON string array, for example
     * "[\"a.png\",\"b.jpg\"]" gives two paths. A parse failure or a plain value gives a
     * one-element list of the trimmed text, and null gives a one-element list holding an empty
     * string.
     */
    public static List<String> convertInputToList(String input) {
        if (input == null) {
            return Collections.singletonList("");
        }
        input = input.trim();
        if (input.startsWith("[") && input.endsWith("]")) {
            try {
                return Arrays.asList(new Gson().fromJson(input, String[].class));
            } catch (JsonSyntaxException e) {
                return Collections.singletonList(input);
            }
        } else {
            return Collections.singletonList(input);
        }
    }

    /**
     * Returns the same list when expansion is off or no context exists; otherwise returns a new
     * list in which Strings are replaced and ChatMessages are the same objects, modified in place.
     */
    public <T> List<T> expandVariables(List<T> list) {
        if (!expandVariables) {
            return list;
        }
        if (getVariablesContext() == null) {
            logger.warn("No VariablesContext available to expand the variables in the prompt");
            return list;
        }
        return list.stream().map(this::expandVariable).collect(Collectors.toList());
    }

    /**
     * The disabled and no-context checks come before the null check, so a null value is returned
     * as is in every case; any type other than String or ChatMessage throws.
     */
    @SuppressWarnings("unchecked") // This function is only used with either String or ChatMessage
    private <T> T expandVariable(T value) {
        if (!expandVariables) {
            return value;
        }
        if (getVariablesContext() == null) {
            logger.warn("No VariablesContext available to expand the variables in the prompt");
            return value;
        }
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (T) getVariablesContext().expandAllowUnresolved((String) value);
        }
        if (value instanceof LLMClient.ChatMessage) {
            return (T) expandChatMessage((LLMClient.ChatMessage) value);
        }

        throw new IllegalArgumentException("Cannot expand variables in the prompt for this type:" + value.getClass());
    }

    /**
     * Mutates and returns the given message: each part's text is expanded separately when parts
     * exist; otherwise the whole text is expanded and set back with setTextOnly.
     */
    private LLMClient.ChatMessage expandChatMessage(LLMClient.ChatMessage message) {

        if (message.parts != null) { // Expand part-by-part
            for (LLMClient.ChatMessagePart messagePart: message.parts) {
                messagePart.text = getVariablesContext().expandAllowUnresolved(messagePart.text);
            }
        } else {
            String text = message.getText();
            String expandedText = getVariablesContext().expandAllowUnresolved(text);
            message.setTextOnly(expandedText);
        }
        return message;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.prompts.expander");
}
