/*
 * Reads, writes, parses and validates the SKILL.md of an agent skill. read and write fetch the
 * current read or write transaction from TransactionContext, so they must be called inside one.
 * parse splits the text into front matter and body, loads the front matter as YAML and fills an
 * AgentSkillContent, while serialize writes the same layout back. parse, buildInitialContent and
 * sanitizeContent all pass the name through validateSkillId, so any content they return has a
 * normalized, valid id as its name.
 */
package com.daltetra.dip.agents.skills;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads and writes the SKILL.md file of an agent skill: a YAML front matter block (name,
 * description, metadata) between "---" lines, followed by the instructions in Markdown. The
 * skill's files live in projects/&lt;projectKey&gt;/agent-skills/&lt;id&gt;/, beside the skill's
 * JSON descriptor. The name in SKILL.md is the skill id.
 */
@Service
public class AgentSkillContentService {
    private static final String SKILL_FILE_NAME = "SKILL.md";
    private static final String DEFAULT_RESOURCES_FOLDER = "resources";
    private static final String FRONT_MATTER_DELIMITER = "---";
    private static final int MAX_SKILL_ID_LENGTH = 64;
    /**
     * Matches "a-b" and "a1", but not "a--b", "-a" or "a-".
     */
    private static final Pattern SKILL_ID_PATTERN = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

    public RelFile getSkillFolder(String projectKey, String skillId) {
        // Null, empty or blank arguments throw IllegalArgumentException before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(skillId), "Agent skill id is not specified");
        return new RelFile("projects", projectKey, "agent-skills", skillId);
    }

    public AgentSkillContent read(String projectKey, String skillId) throws IOException {
        // Requires an open read transaction, and the file is read through it.
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile skillFile = new RelFile(getSkillFolder(projectKey, skillId), SKILL_FILE_NAME);
        // A missing SKILL.md is reported as an IOException rather than returned as empty content.
        if (!t.isFile(skillFile)) {
            throw new IOException("Agent skill " + projectKey + "." + skillId + " has no " + SKILL_FILE_NAME);
        }
        return parse(t.readStringUTF8(skillFile));
    }

    public void write(String projectKey, String skillId, AgentSkillContent content) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Replaces SKILL.md with the serialized form of content.
        t.writeStringUTF8(new RelFile(getSkillFolder(projectKey, skillId), SKILL_FILE_NAME), serialize(content));
    }

    public void delete(String projectKey, String skillId) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile folder = getSkillFolder(projectKey, skillId);
        // Removes the whole skill folder, resources included, and does nothing when the folder is
        // absent.
        if (t.isDirectory(folder)) {
            t.deleteDirectory(folder);
        }
    }

    public void ensureDefaultResourcesFolderExists(String projectKey, String skillId) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile resources = new RelFile(getSkillFolder(projectKey, skillId), DEFAULT_RESOURCES_FOLDER);
        // The folder is created only when it is missing, so a second call changes nothing.
        if (!t.isDirectory(resources)) {
            t.makeDirectory(resources);
        }
    }

    public AgentSkillContent buildInitialContent(String skillId, String author) {
        AgentSkillContent content = new AgentSkillContent();
        // The id is normalized, so " My-Skill" becomes "my-skill", and an invalid id throws
        // IllegalArgumentException.
        content.name = validateSkillId(skillId);
        content.description = "";
        content.metadata = new LinkedHashMap<>();
        // A blank author is left out, which leaves metadata as an empty map.
        if (StringUtils.isNotBlank(author)) {
            content.metadata.put("author", author);
        }
        content.instructions = "";
        return content;
    }

    public AgentSkillContent parse(byte[] data) throws IOException {
        // The bytes are decoded as UTF-8.
        return parse(new String(data, StandardCharsets.UTF_8));
    }

    public AgentSkillContent parse(String text) throws IOException {
        // A leading byte-order mark is dropped and CRLF becomes LF, so the delimiter searches
        // below only need to look for "\n".
        String normalized = StringUtils.removeStart(text, "\uFEFF").replace("\r\n", "\n");
        if (!normalized.startsWith(FRONT_MATTER_DELIMITER + "\n")) {
            throw new IOException(SKILL_FILE_NAME + " must start with a '" + FRONT_MATTER_DELIMITER + "' front matter block");
        }
        // The search starts at index 3, the newline of the opening line, so it finds the first
        // later line that begins with "---". For "---\nname: a\n---\nBody", end is 11, the newline
        // just before the closing delimiter. For "---\n---\n", end is 3.
        int end = normalized.indexOf("\n" + FRONT_MATTER_DELIMITER, FRONT_MATTER_DELIMITER.length());
        if (end < 0) {
            throw new IOException(SKILL_FILE_NAME + " front matter is not closed by a '" + FRONT_MATTER_DELIMITER + "' line");
        }
        // In the example the front matter is substring(4, 12), which is "name: a\n" with its final
        // newline kept.
        String frontMatter = normalized.substring(FRONT_MATTER_DELIMITER.length() + 1, end + 1);
        // bodyStart is the newline ending the closing line, here 15, so the body is "Body". Any
        // text after "---" on that line is dropped, and with no newline after it the body is
        // empty.
        int bodyStart = normalized.indexOf('\n', end + 1);
        String body = bodyStart < 0 ? "" : normalized.substring(bodyStart + 1);

        Object loaded;
        try {
            // SafeConstructor restricts loading to standard YAML types such as maps, lists,
            // strings and numbers.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(frontMatter);
        } catch (YAMLException e) {
            throw new IOException("Invalid " + SKILL_FILE_NAME + " front matter: " + e.getMessage(), e);
        }
        // Empty front matter loads as null and is treated as an empty mapping, which then fails on
        // the missing name. A list or a scalar is refused.
        if (loaded != null && !(loaded instanceof Map)) {
            throw new IOException(SKILL_FILE_NAME + " front matter must be a mapping");
        }
        Map<?, ?> fields = loaded == null ? Map.of() : (Map<?, ?>) loaded;

        AgentSkillContent content = new AgentSkillContent();
        Object name = fields.get("name");
        // The name can be any YAML scalar and is checked through its toString form, so name: 123
        // becomes "123" and passes.
        if (name == null || StringUtils.isBlank(name.toString())) {
            throw new IOException(SKILL_FILE_NAME + " front matter has no 'name'");
        }
        try {
            // The IllegalArgumentException is rethrown as an IOException, so bad content is always
            // reported as an IOException.
            content.name = validateSkillId(name.toString());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        Object description = fields.get("description");
        // A missing description becomes "", and a non-string value is kept as its toString form.
        content.description = description == null ? "" : description.toString();
        Object metadata = fields.get("metadata");
        if (metadata != null && !(metadata instanceof Map)) {
            throw new IOException(SKILL_FILE_NAME + " 'metadata' must be a mapping");
        }
        if (metadata != null) {
            content.metadata = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) metadata).entrySet()) {
                // Keys and values are flattened to strings, while null values stay null. Insertion
                // order is kept.
                content.metadata.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        // The body is kept exactly as it is, including leading blank lines.
        content.instructions = body;
        return content;
    }

    String serialize(AgentSkillContent content) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("name", content.name);
        // The LinkedHashMap keeps the keys in the order name, description, metadata. Null and
        // empty metadata are both left out.
        fields.put("description", content.description == null ? "" : content.description);
        if (content.metadata != null && !content.metadata.isEmpty()) {
            fields.put("metadata", new LinkedHashMap<>(content.metadata));
        }
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps with one key per line instead of inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String frontMatter = new Yaml(options).dump(fields);
        String instructions = content.instructions == null ? "" : content.instructions;
        // The newline after the closing delimiter puts the instructions at the start of the line
        // that parse takes as the body.
        return FRONT_MATTER_DELIMITER + "\n" + frontMatter + FRONT_MATTER_DELIMITER + "\n" + instructions;
    }

    /**
     * Checks that the content parses and that its name is the skill's id.
     */
    public AgentSkillContent validateSkillContent(String skillId, String text) throws IOException {
        // parse has already checked the form of the name. The equality test means skillId must be
        // given in normalized form, because "My-Skill" would never equal a parsed name.
        AgentSkillContent content = parse(text);
        if (!content.name.equals(skillId)) {
            throw new IOException("The name in " + SKILL_FILE_NAME + " ('" + content.name + "') must be the agent skill id ('" + skillId + "')");
        }
        return content;
    }

    public AgentSkillContent validateSkillContent(String skillId, byte[] data) throws IOException {
        return validateSkillContent(skillId, new String(data, StandardCharsets.UTF_8));
    }

    public AgentSkillContent sanitizeContent(AgentSkillContent content) {
        // The changes are made on a new AgentSkillContent built from content. An invalid name
        // throws IllegalArgumentException.
        AgentSkillContent sanitized = new AgentSkillContent(content);
        sanitized.name = validateSkillId(content.name);
        // The description is trimmed, and null becomes "".
        sanitized.description = StringUtils.trimToEmpty(content.description);
        if (sanitized.instructions == null) {
            sanitized.instructions = "";
        }
        return sanitized;
    }

    /**
     * Ids are lower case letters and digits, in groups joined by single hyphens, at most 64
     * characters. Surrounding blanks are dropped and upper case is lowered.
     */
    public String validateSkillId(String id) {
        // For example, "  My-Skill " becomes "my-skill", while null or blank input becomes "" and
        // is refused as not specified.
        String normalized = StringUtils.trimToEmpty(id).toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Agent skill id is not specified");
        }
        // The length is checked on the normalized form, before the pattern.
        if (normalized.length() > MAX_SKILL_ID_LENGTH) {
            throw new IllegalArgumentException("Agent skill id '" + normalized + "' is longer than " + MAX_SKILL_ID_LENGTH + " characters");
        }
        if (!SKILL_ID_PATTERN.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Agent skill id '" + normalized + "' may only contain lower case letters, digits and single hyphens between them");
        }
        return normalized;
    }

    public String validateDisplayName(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Agent skill name is not specified");
        }
        // The name is only trimmed; display names have no character rule.
        return name.trim();
    }

    /**
     * Derives an id from a display name: lower case, runs of other characters become one hyphen.
     */
    public String generateSkillName(String name) {
        // "My Great Skill!" becomes "my-great-skill-" here and "my-great-skill" after the strip.
        // Non-ASCII letters such as é also turn into hyphens.
        String id = StringUtils.trimToEmpty(name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        id = StringUtils.strip(id, "-");
        if (id.length() > MAX_SKILL_ID_LENGTH) {
            // Cutting at 64 characters can leave a trailing hyphen, which is stripped again, so
            // the result may be shorter than 64.
            id = StringUtils.strip(id.substring(0, MAX_SKILL_ID_LENGTH), "-");
        }
        // Null, blank input or a name with no ASCII letter or digit falls back to "skill".
        return id.isEmpty() ? "skill" : id;
    }
}
