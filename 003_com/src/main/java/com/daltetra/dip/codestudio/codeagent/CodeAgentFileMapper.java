package com.daltetra.dip.codestudio.codeagent;

import com.daltetra.dip.codestudio.CodeStudioFileMapper;
import com.daltetra.dip.codestudio.codeagent.CodeAgentFile.Type;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods to create objects related to Code Agent files with forward (DSS -> Code Studio) and
 * reverse (Code Studio -> DSS) compatibility.
 */
public class CodeAgentFileMapper implements CodeStudioFileMapper<CodeAgentFile> {

    /**
     * Folder and version must each be one path segment with no slash, and only the three listed
     * file names match. For example, "./MyCodeAgent_nNAw5b9L/0.1/agent.py" gives folder
     * "MyCodeAgent_nNAw5b9L", version "0.1" and file "agent.py".
     */
    private static final Pattern CODE_STUDIO_PATTERN = Pattern.compile(
            "^\\./(?<folder>[^/]+)/(?<version>[^/]+)/(?<file>(?:agent|test_agent)\\.py|agent_test_query\\.json)$");

    private static final String TEST_SOURCE_PREFIX = "./test_";
    private static final String TEST_SOURCE_SUFFIX = ".py";

    private static final String SOURCE_SUFFIX = ".py";

    /**
     * Creates a {@link CodeAgentFile} representing the file identified by the supplied intermediate DSS-space/workspace
     * path. For instance, {@code ./aI2POmwD_L898XljW.py} or {@code ./test_aI2POmwD_L898XljW.py}.
     */
    @Override
    public Optional<CodeAgentFile> fromDSSPath(String dssPath) {
        dssPath = normalizePath(dssPath);
        // The test check must run first. "./test_abc_1.py" also ends with ".py" and would
        // otherwise be parsed as a SOURCE with id "test".
        if (dssPath.startsWith(TEST_SOURCE_PREFIX) && dssPath.endsWith(TEST_SOURCE_SUFFIX)) {
            return createFromDSSTestPath(dssPath);
        } else if (dssPath.endsWith(SOURCE_SUFFIX)) {
            return createFromDSSSourcePath(dssPath);
        } else {
            // Any path not ending in ".py" yields empty, including a TEST_QUERY path such as
            // "./<id>.json".
            return Optional.empty();
        }
    }

    /**
     * Creates a {@link CodeAgentFile} representing the file identified by the supplied code studio path.
     * For instance, {@code ./MyCodeAgent_nNAw5b9L/0.1/agent.py} or {@code ./MyCodeAgent_nNAw5b9L/0.1/test_agent.py}.
     */
    @Override
    public Optional<CodeAgentFile> fromCodeStudioPath(String codeStudioPath) {
        // Normalizing first lets "MyAgent_x/0.1/agent.py" match the "./"-anchored pattern too.
        codeStudioPath = normalizePath(codeStudioPath);
        Matcher m = CODE_STUDIO_PATTERN.matcher(codeStudioPath);
        if (m.matches()) {
            Type type = codeStudioFileType(m.group("file"));
            if (type == null) {
                return Optional.empty();
            }
            // The id is the text after the last underscore of the folder. A folder with no
            // underscore, or one at either end, yields empty.
            String id = extractIdFromFolder(m.group("folder"));
            if (id == null) {
                return Optional.empty();
            }
            // The DSS path is rebuilt from type, id and version, so a TEST_QUERY matched here gets
            // "./<id>.json". forTestQuery leaves it null instead.
            return Optional.of(new CodeAgentFile(dssPath(type, id, m.group("version")), codeStudioPath, id, m.group("version"), type));
        }
        return Optional.empty();
    }

    /**
     * Returns the {@link CodeAgentFile} representing the test query of an agent version. It has no DSS path.
     */
    public CodeAgentFile forTestQuery(String name, String id, String version) {
        // Only the name is sanitized; the version is put into the path as given.
        return new CodeAgentFile(null, "./" + codeStudioFolder(name, id) + "/" + version + "/agent_test_query.json", id, version, Type.TEST_QUERY);
    }

    /**
     * substring(2, ...) relies on normalizePath having ensured the "./" prefix. "./abc_1.0.py"
     * strips to "abc_1.0", giving id "abc" and version "1.0". "./.py" strips to "" and yields
     * empty.
     */
    private Optional<CodeAgentFile> createFromDSSSourcePath(String dssPath) {
        // Strip ./ prefix and .py suffix: "aI2POmwD_L898XljW" from "./aI2POmwD_L898XljW.py"
        String stripped = dssPath.substring(2, dssPath.length() - SOURCE_SUFFIX.length());

        // Find first underscore (ID doesn't contain underscores, version might)
        int underscoreIndex = stripped.indexOf('_');
        // This rejects a missing underscore (-1), a leading one (empty id) and a trailing one
        // (empty version).
        if (underscoreIndex <= 0 || underscoreIndex == stripped.length() - 1) {
            return Optional.empty();
        }

        String id = stripped.substring(0, underscoreIndex);
        String version = stripped.substring(underscoreIndex + 1);
        return Optional.of(createCodeAgentFile(dssPath, id, version, CodeAgentFile.Type.SOURCE));
    }

    /**
     * "./test_abc_1.0.py" strips to "abc_1.0", giving id "abc" and version "1.0". "./test_.py"
     * strips to "" and yields empty.
     */
    private Optional<CodeAgentFile> createFromDSSTestPath(String dssPath) {
        // Strip ./test_ prefix and .py suffix: "aI2POmwD_L898XljW" from "./test_aI2POmwD_L898XljW.py"
        String stripped = dssPath.substring(TEST_SOURCE_PREFIX.length(), dssPath.length() - TEST_SOURCE_SUFFIX.length());

        // Find first underscore (ID doesn't contain underscores, version might)
        int underscoreIndex = stripped.indexOf('_');
        if (underscoreIndex <= 0 || underscoreIndex == stripped.length() - 1) {
            return Optional.empty();
        }

        String id = stripped.substring(0, underscoreIndex);
        String version = stripped.substring(underscoreIndex + 1);
        return Optional.of(createCodeAgentFile(dssPath, id, version, CodeAgentFile.Type.TEST_SOURCE));
    }

    /**
     * Returns the {@link CodeAgentFile} of the given type for the named agent, with both its DSS and Code Studio paths.
     */
    public CodeAgentFile fromModelName(String name, String id, String version, Type fileType) {
        // This is the only factory here that fills both paths, because it is given the agent name
        // needed for the Code Studio folder.
        return new CodeAgentFile(
                dssPath(fileType, id, version),
                "./" + codeStudioFolder(name, id) + "/" + version + "/" + codeStudioFileName(fileType),
                id,
                version,
                fileType
        );
    }

    /**
     * Files parsed from a DSS path have no agent name, so their Code Studio path is left null.
     */
    private CodeAgentFile createCodeAgentFile(String dssPath, String id, String version, Type fileType) {
        return new CodeAgentFile(dssPath, null, id, version, fileType);
    }

    /**
     * Returns the Code Studio folder name: the sanitized name followed by "_" and the id.
     */
    private String codeStudioFolder(String name, String id) {
        // Name "My Agent/v2" with id "x1" gives "My_Agent_v2_x1". extractIdFromFolder gets "x1"
        // back only while ids contain no underscore.
        return sanitize(name) + "_" + id;
    }

    private static String sanitize(String s) {
        // Slashes are replaced so the folder stays a single segment that matches [^/]+ in
        // CODE_STUDIO_PATTERN.
        return s.replace('/', '_').replace('\\', '-').replace(' ', '_');
    }

    /**
     * Normalizes path to start with "./" prefix, by prepending it when missing (e.g. "file.py" becomes "./file.py").
     *
     * @param path relative path
     * @return path in normalized format "./..."
     */
    private static String normalizePath(String path) {
        // A null path throws NullPointerException here.
        return path.startsWith("./") ? path : "./" + path;
    }

    private static String dssPath(Type fileType, String id, String version) {
        return switch (fileType) {
            case SOURCE -> "./" + id + '_' + version + ".py";
            case TEST_SOURCE -> "./test_" + id + '_' + version + ".py";
            // The TEST_QUERY DSS path carries no version, so every version of one agent maps to
            // the same "./<id>.json".
            case TEST_QUERY -> "./" + id + ".json";
        };
    }

    private static String codeStudioFileName(Type fileType) {
        return switch (fileType) {
            case SOURCE -> "agent.py";
            case TEST_SOURCE -> "test_agent.py";
            case TEST_QUERY -> "agent_test_query.json";
        };
    }

    private static Type codeStudioFileType(String codeStudioFileName) {
        return switch (codeStudioFileName) {
            case "agent.py" -> Type.SOURCE;
            case "test_agent.py" -> Type.TEST_SOURCE;
            case "agent_test_query.json" -> Type.TEST_QUERY;
            // null marks an unknown name; the caller turns it into Optional.empty().
            default -> null;
        };
    }

    /**
     * Extracts the UUID from a Code Studio folder name by taking the last underscore and everything after it.
     * UUIDs contain dashes but not underscores, while names can contain both.
     * <p>
     * Example: "Financial_Data_Analyst_a87b07ae-64ed-4328-9c2d-4bfe148621ba" -> "a87b07ae-64ed-4328-9c2d-4bfe148621ba"
     */
    private static String extractIdFromFolder(String folderName) {
        int lastUnderscore = folderName.lastIndexOf('_');
        // Rejects folders with no underscore, with a leading one (empty name part), or with a
        // trailing one (empty id).
        if (lastUnderscore <= 0 || lastUnderscore == folderName.length() - 1) {
            return null;
        }
        return folderName.substring(lastUnderscore + 1);
    }

}
