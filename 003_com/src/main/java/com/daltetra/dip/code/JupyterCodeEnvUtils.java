/*
 * Converts between a code env identity (language, env name, project key, bundle id, container
 * conf) and the kernelspec entries of a Jupyter notebook JSON. getKernelName and getDisplayName
 * encode the identity as a lowercase kernel name and as a readable display name.
 * getCodeEnvInfoFromNotebook decodes it back, using display_name when it is present and falling
 * back to the kernel name only when it is absent. The two setters write either string into
 * metadata.kernelspec, and getLanguageFromKernelName maps any kernel name to a Jupyter language
 * label. The formats produced and parsed here must stay in step for saved notebooks to resolve
 * back to their env.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class JupyterCodeEnvUtils {
    public static final String JUPYTER_LANGUAGE_PYTHON = "Python";
    public static final String JUPYTER_LANGUAGE_R = "R";
    public static final String JUPYTER_LANGUAGE_JULIA = "Julia";
    public static final String JUPYTER_LANGUAGE_SCALA = "Scala";

    private  JupyterCodeEnvUtils() {

    }

    /**
     * Decoded kernel identity. Any field stays null when the parsed string omits that part, and
     * kernelDisplayName is filled only when display_name exists.
     */
    public static class NotebookCodeEnvInfo {
        public String kernelName;
        public String kernelDisplayName;
        public EnvLang envLang;
        public String envName;
        public String projectKey;
        public String bundleId;
        public String containerConf;
    }

    /**
     * Returns null when metadata, kernelspec or kernelspec.name is missing, or when the chosen
     * string fails its pattern. A display_name that does not match yields null without the kernel
     * name being tried.
     */
    public static NotebookCodeEnvInfo getCodeEnvInfoFromNotebook(JsonObject notebook) {
        // for now, parse code env info from kernel, but in the future, we could store this info directly in the notebook metadata
        // no proper parsing of the JSON structure, because the expected structure may change over time
        if (!notebook.has("metadata")) {
            return null;
        }
        JsonObject metadata = notebook.getAsJsonObject("metadata");
        if (!metadata.has("kernelspec")) {
            return null;
        }
        if (!metadata.getAsJsonObject("kernelspec").has("name")) {
            return null;
        }
        NotebookCodeEnvInfo info = new NotebookCodeEnvInfo();
        info.kernelName = metadata.getAsJsonObject("kernelspec").get("name").getAsString();
        if (metadata.getAsJsonObject("kernelspec").has("display_name")) {
            info.kernelDisplayName = metadata.getAsJsonObject("kernelspec").get("display_name").getAsString();
            String displayName = metadata.getAsJsonObject("kernelspec").get("display_name").getAsString();
            // Capture groups: 1 is the language, 3 the container conf, 6 the project key, 7 the
            // bundle id, and 8 the env name. A group stays null when its optional part is absent,
            // so "builtin env" leaves envName null. Example: "Python in k8s (version PROJ.b12 of
            // env foo)" gives PYTHON, "k8s", "PROJ", "b12", "foo". The project key stops at the
            // first '.'.
            Pattern displayNamePattern = Pattern.compile("(Python|R) (in (.*) )?\\(((version ([^.]*)\\.(.*) of )?(?:env (.*)|builtin env))\\)");
            Matcher displayNameMatcher = displayNamePattern.matcher(displayName);
            if (displayNameMatcher.matches()) {
                info.envLang = displayNameMatcher.group(1).equals("Python") ? EnvLang.PYTHON : EnvLang.R;
                info.containerConf = displayNameMatcher.group(3);
                info.envName = displayNameMatcher.group(8);
                info.projectKey = displayNameMatcher.group(6);
                info.bundleId = displayNameMatcher.group(7);
                return info;
            } else {
                return null;
            }
        }

        // no display name: fall back to parsing the kernel name
        String name = metadata.getAsJsonObject("kernelspec").get("name").getAsString();
        // Group 2 marks a containerized kernel, and group 3 is everything after "venv-", which is
        // decoded below.
        Pattern namePattern = Pattern.compile("(py|r)-dku(-containerized)?-venv-(.*)");
        Matcher nameMatcher = namePattern.matcher(name);
        if (nameMatcher.matches()) {
            info.envLang = nameMatcher.group(1).equals("py") ? EnvLang.PYTHON : EnvLang.R;
            String envNameDesc = nameMatcher.group(3);

            // The container conf is the text after the last '-'. Example:
            // "py-dku-containerized-venv-foo-k8s" gives containerConf "k8s" and leaves "foo".
            if ("-containerized".equals(nameMatcher.group(2))) {
                int sepPos = envNameDesc.lastIndexOf('-');
                if (sepPos >= 0) {
                    info.containerConf = envNameDesc.substring(sepPos + 1);
                    envNameDesc = envNameDesc.substring(0, sepPos);
                }
            }

            // After "ver-", the last '-' precedes the bundle id and the one before it precedes the
            // project key. Example: "ver-foo-proj-b12" gives envName "foo", projectKey "proj",
            // bundleId "b12", while "ver--proj-b12" gives a null envName (builtin). Values come
            // back lowercase because the names were built lowercased.
            if (envNameDesc.startsWith("ver-")) {
                envNameDesc = envNameDesc.substring("ver-".length());
                int bundleIdPos = envNameDesc.lastIndexOf('-');
                // When the last '-' is at index 0, no earlier separator can exist, so the project
                // key position is -1 and the recovery branch runs.
                int projectKeyPos = bundleIdPos > 0 ? envNameDesc.lastIndexOf('-', bundleIdPos - 1) : -1;
                if (bundleIdPos >= 0 && projectKeyPos >= 0) {
                    info.envName = StringUtils.defaultIfBlank(envNameDesc.substring(0, projectKeyPos), null);
                    info.projectKey = envNameDesc.substring(projectKeyPos + 1, bundleIdPos);
                    info.bundleId = envNameDesc.substring(bundleIdPos + 1);
                } else {
                    // Fewer than two separators: the whole remainder after "ver-" is kept as the
                    // env name.
                    info.envName = envNameDesc;  // recovery, just in case
                }
            } else {
                // An empty remainder, as in "py-dku-venv-", becomes a null env name, meaning the
                // builtin env.
                info.envName = StringUtils.defaultIfBlank(envNameDesc, null);
            }
            return info;
        } else {
            return null;
        }
    }

    /**
     * Overwrites kernelspec.name only when metadata.kernelspec already exists, and does not create
     * missing objects. setDisplayNameInNotebook follows the same rule for display_name.
     */
    public static void setKernelNameInNotebook(JsonObject notebook, String kernelName) {
        // for now, set code env info in kernel, but in the future, we could store this info directly in the notebook metadata
        // no proper parsing of the JSON structure, because the expected structure may change over time
        if (!notebook.has("metadata")) {
            return;
        }
        JsonObject metadata = notebook.getAsJsonObject("metadata");
        if (!metadata.has("kernelspec")) {
            return;
        }
        metadata.getAsJsonObject("kernelspec").addProperty("name", kernelName);
    }

    public static void setDisplayNameInNotebook(JsonObject notebook, String displayName) {
        // for now, set code env info in kernel, but in the future, we could store this info directly in the notebook metadata
        // no proper parsing of the JSON structure, because the expected structure may change over time
        if (!notebook.has("metadata")) {
            return;
        }
        JsonObject metadata = notebook.getAsJsonObject("metadata");
        if (!metadata.has("kernelspec")) {
            return;
        }
        metadata.getAsJsonObject("kernelspec").addProperty("display_name", displayName);
    }

    /**
     * Blank checks choose among four formats. A container conf adds "containerized-" and a
     * trailing "-<conf>", and a bundle id adds "ver-" plus "-<projectKey>-<bundleId>". Example:
     * PYTHON, "Foo", "PROJ", "b1", null gives "py-dku-venv-ver-foo-proj-b1".
     */
    public static String getKernelName(EnvLang envLang, String envName, String projectKey, String bundleId, String containerConf) {
        if (StringUtils.isNotBlank(containerConf)) {
            if (StringUtils.isNotBlank(bundleId)) {
                return getKernelNameForContainerizedAutomationVersioned(envLang, envName, projectKey, bundleId, containerConf);
            } else {
                return getKernelNameForContainerizedDesignOrNotVersioned(envLang, envName, containerConf);
            }
        } else {
            if (StringUtils.isNotBlank(bundleId)) {
                return getKernelNameForAutomationVersioned(envLang, envName, projectKey, bundleId);
            } else {
                return getKernelNameForDesignOrNotVersioned(envLang, envName);
            }
        }
    }


    /**
     * A blank env name gives "py-dku-venv-" or "r-dku-venv-", which the parser reads back as the
     * builtin env.
     */
    private static String getKernelNameForDesignOrNotVersioned(EnvLang envLang, String envName) {
        switch (envLang) {
            case PYTHON:
                return ("py-dku-venv-" + StringUtils.defaultIfBlank(envName, "")).toLowerCase();
            case R:
                return ("r-dku-venv-" + StringUtils.defaultIfBlank(envName, "")).toLowerCase();
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * The project key and bundle id are concatenated as given, so a null one appears as the text
     * "null". The whole result is lowercased.
     */
    private static String getKernelNameForAutomationVersioned(EnvLang envLang, String envName, String projectKey, String bundleId) {
        switch (envLang) {
            case PYTHON:
                return ("py-dku-venv-ver-" + StringUtils.defaultIfBlank(envName, "") + "-" + projectKey + "-" + bundleId).toLowerCase();
            case R:
                return ("r-dku-venv-ver-" + StringUtils.defaultIfBlank(envName, "") + "-" + projectKey + "-" + bundleId).toLowerCase();
            default:
                throw new Error("unreachable");
        }
    }

    private static String getKernelNameForContainerizedDesignOrNotVersioned(EnvLang envLang, String envName, String containerConf) {
        switch (envLang) {
            case PYTHON:
                return ("py-dku-containerized-venv-" + StringUtils.defaultIfBlank(envName, "") + "-" + containerConf).toLowerCase();
            case R:
                return ("r-dku-containerized-venv-" + StringUtils.defaultIfBlank(envName, "") + "-" + containerConf).toLowerCase();
            default:
                throw new Error("unreachable");
        }
    }

    private static String getKernelNameForContainerizedAutomationVersioned(EnvLang envLang, String envName, String projectKey, String bundleId, String containerConf) {
        switch (envLang) {
            case PYTHON:
                return ("py-dku-containerized-venv-ver-" + StringUtils.defaultIfBlank(envName, "") + "-" + projectKey + "-" + bundleId + "-" + containerConf).toLowerCase();
            case R:
                return ("r-dku-containerized-venv-ver-" + StringUtils.defaultIfBlank(envName, "") + "-" + projectKey + "-" + bundleId + "-" + containerConf).toLowerCase();
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Prefixes are checked in order, and an unrecognized name is returned unchanged as its own
     * label. Examples: "python3" gives "Python", "ir" gives "R", "toree" gives "Scala", "mykernel"
     * gives "mykernel". The Databricks prefixes are recognized here even though getKernelName
     * never produces them.
     */
    public static String getLanguageFromKernelName(String name) {
        if (name.startsWith("py-dku-venv-")) {
            return JUPYTER_LANGUAGE_PYTHON;
        } else if (name.startsWith("py-dku-databricks-venv-")) {
            return JUPYTER_LANGUAGE_PYTHON;
        } else if (name.startsWith("py-dku-containerized-venv-")) {
            return JUPYTER_LANGUAGE_PYTHON;
        } else if (name.startsWith("r-dku-venv-")) {
            return JUPYTER_LANGUAGE_R;
        } else if (name.startsWith("r-dku-databricks-venv-")) {
            return JUPYTER_LANGUAGE_R;
        } else if (name.startsWith("r-dku-containerized-venv-")) {
            return JUPYTER_LANGUAGE_R;
        } else if (name.startsWith("julia")) {
            return JUPYTER_LANGUAGE_JULIA;
        } else if ("ir".equals(name)) {
            return JUPYTER_LANGUAGE_R;
        } else if ("python2".equals(name) || "python3".equals(name)) {
            return JUPYTER_LANGUAGE_PYTHON;
        } else if ("toree".equals(name)) {
            return JUPYTER_LANGUAGE_SCALA;
        } else {
            return name;
        }
    }

    /**
     * Uses the same four-way choice as getKernelName, but keeps the original case. Example: R with
     * no env, project or bundle and container conf "k8s" gives "R in k8s (builtin env)".
     */
    public static String getDisplayName(EnvLang envLang, String envName, String projectKey, String bundleId, String containerConf) {
        if (StringUtils.isNotBlank(containerConf)) {
            if (StringUtils.isNotBlank(bundleId)) {
                return getDisplayNameForContainerizedVersionedEnvName(envLang, envName, projectKey, bundleId, containerConf);
            } else {
                return getDisplayNameForContainerizedEnvName(envLang, envName, containerConf);
            }
        } else {
            if (StringUtils.isNotBlank(bundleId)) {
                return getDisplayNameForVersionedEnvName(envLang, envName, projectKey, bundleId);
            } else {
                return getDisplayNameForEnvName(envLang, envName);
            }
        }
    }

    private static String getDisplayNameChunk(String envName) {
        return StringUtils.isBlank(envName) ? "builtin env" : "env " + envName;
    }

    /**
     * Joins the project key and bundle id with '.', which the display-name pattern splits at the
     * first '.'.
     */
    private static String getDisplayNameChunk(String envName, String projectKey, String bundleId) {
        return "version " + projectKey + "." + bundleId + " of " + getDisplayNameChunk(envName);
    }

    private static String getDisplayNameChunk(EnvLang envLang) {
        switch (envLang) {
            case PYTHON:
                return "Python ";
            case R:
                return "R ";
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Builds the language prefix, then "on Databricks " when the flag is set, then "in <conf> "
     * for a non-blank container conf. Every caller here passes false for databricks.
     */
    private static String getDisplayNameChunk(EnvLang envLang, boolean databricks, String containerConf) {
        return getDisplayNameChunk(envLang) +
                (databricks ? "on Databricks " : "") +
                (StringUtils.isNotBlank(containerConf) ? "in " + containerConf + " " : "");
    }

    private static String getDisplayNameForEnvName(EnvLang envLang, String envName) {
        return getDisplayNameChunk(envLang, false, null) +
                "(" + getDisplayNameChunk(envName) + ")";
    }

    private static String getDisplayNameForVersionedEnvName(EnvLang envLang, String envName, String projectKey, String bundleId) {
        return getDisplayNameChunk(envLang, false, null) +
                "(" + getDisplayNameChunk(envName, projectKey, bundleId) + ")";
    }

    private static String getDisplayNameForContainerizedEnvName(EnvLang envLang, String envName, String containerConf) {
        return getDisplayNameChunk(envLang, false, containerConf) +
                "(" + getDisplayNameChunk(envName) + ")";
    }

    private static String getDisplayNameForContainerizedVersionedEnvName(EnvLang envLang, String envName, String projectKey, String bundleId, String containerConf) {
        return getDisplayNameChunk(envLang, false, containerConf) +
                "(" + getDisplayNameChunk(envName, projectKey, bundleId) + ")";
    }
}
