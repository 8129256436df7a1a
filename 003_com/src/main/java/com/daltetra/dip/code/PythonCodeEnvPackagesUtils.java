/*
 * Turns the pip and conda package listings of a Python code environment into a map from normalized
 * name to version, then builds compatibility reports from that map. getEnvPackages sends each
 * listing line by line through parseLine to get PythonPackage records, and PythonEnvPackages
 * stores them under lowercase, hyphenated names. CodeEnvVisualMLCompat, MLflowCompatibilityInfo
 * and TestCompatibilityInfo each read a built PythonEnvPackages in their constructors and fill in
 * a flag or status together with readable reasons. All version ordering goes through
 * PythonPackageVersion, which splits a version string into numeric and lowercase-letter
 * components. Separately, the CUDA helpers prepend pip-installed NVIDIA library paths to an
 * environment-variable map when the requirements text names a GPU-enabled package.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jspecify.annotations.Nullable;

public class PythonCodeEnvPackagesUtils {

    /**
     * A name is either one alphanumeric character or starts and ends with one, with '.', '_' or
     * '-' allowed in between. parseLine applies this to the candidate captured by
     * PYTHON_PACKAGE_LINE_PATTERN, so 'numpy' passes, while '_private' or 'pkg-' are dropped
     * without any log message.
     */
    static final Pattern PYTHON_PACKAGE_NAME_PATTERN = Pattern.compile("^([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9._-]*[A-Za-z0-9])$");
    /**
     * Group 1 takes the leading run of name characters after optional whitespace, and group 2
     * takes the rest of the line. For 'numpy==1.21.0' that gives 'numpy' and '==1.21.0'. A line
     * starting with any other character, such as '[' or '@', does not match.
     */
    static final Pattern PYTHON_PACKAGE_LINE_PATTERN = Pattern.compile("^\\s*([A-Za-z0-9._-]+)(.*)$");
    /**
     * Shared tail of the pip and conda version patterns: optional spaces, then a version that
     * starts with a letter or digit and goes on through letters, digits and _ . * + ! -. It stops
     * at the first other character such as '=', ',', ';' or a space. So '1.21.*' is kept whole,
     * and 'numpy=1.21.0=py39_0' yields '1.21.0' under the conda pattern.
     */
    static final String PYTHON_PACKAGE_VERSION_PATTERN = "\\s*([A-Za-z0-9][A-Za-z0-9_.*+!-]*)";

    /**
     * Design-node variant: name, mode, listings and interpreter all come from the same env object.
     * Pip entries are added before conda entries, so when both list a package under the same
     * normalized name, the conda version wins in the PythonEnvPackages map. desc must be a
     * PythonEnvDesc, or the cast throws ClassCastException.
     */
    public static PythonEnvPackages getEnvPackages(CodeEnvModel.DesignUIPythonEnv env) {
        List<PythonPackage> packageList = new ArrayList<>();
        packageList.addAll(parsePipActualPackageList(env.actualPackageList));
        packageList.addAll(parseCondaActualPackageList(env.actualCondaEnvironment));
        return new PythonEnvPackages(env.envName, env.deploymentMode, packageList, ((CodeEnvModel.PythonEnvDesc) env.desc).pythonInterpreter);
    }

    /**
     * Automation variant: the package listings and interpreter come from the given version, while
     * the name and deployment mode come from the env itself. It uses the same pip-then-conda
     * order, so conda entries override pip ones that share a normalized name.
     */
    public static PythonEnvPackages getEnvPackages(CodeEnvModel.AutomationUIPythonEnv env, CodeEnvModel.AutomationUIPythonEnvVersion envVersion) {
        List<PythonPackage> packageList = new ArrayList<>();
        packageList.addAll(parsePipActualPackageList(envVersion.actualPackageList));
        packageList.addAll(parseCondaActualPackageList(envVersion.actualCondaEnvironment));
        return new PythonEnvPackages(env.envName, env.deploymentMode, packageList, ((CodeEnvModel.PythonEnvDesc) envVersion.desc).pythonInterpreter);
    }

    private static List<PythonPackage> parsePipActualPackageList(String pipActualPackages) {
        // Pip representation are of the form package-name==package-version
        Pattern PIP_PACKAGE_VERSION_PATTERN = Pattern.compile("==" + PYTHON_PACKAGE_VERSION_PATTERN);
        // Because '==' is required in front, only exact pins yield a version. For 'pandas>=1.3'
        // the version pattern finds nothing, so parseLine keeps the name with a null version
        // string and fromString marks it unknown.
        return parseActualPackageList(pipActualPackages, PIP_PACKAGE_VERSION_PATTERN);
    }

    private static List<PythonPackage> parseCondaActualPackageList(String condaActualPackages) {
        // Conda package representations are of the form package-name=package-version=build-number (=build-name)
        Pattern CONDA_PACKAGE_VERSION_PATTERN = Pattern.compile("=" + PYTHON_PACKAGE_VERSION_PATTERN + "=.*");
        // A single '=' and a version must be followed by a second '='. A conda line with no build
        // part, such as 'numpy=1.21.0', does not match and gets an unknown version.
        return parseActualPackageList(condaActualPackages, CONDA_PACKAGE_VERSION_PATTERN);
    }

    /**
     * Returns a new mutable list, which is empty for null or blank input. Lines that parseLine
     * rejects are left out, so the result can be shorter than the number of lines; it keeps their
     * order.
     */
    private static List<PythonPackage> parseActualPackageList(String actualPackages, Pattern packageVersionPattern) {
        List<PythonPackage> ret = new ArrayList<>();
        if (actualPackages == null || StringUtils.isBlank(actualPackages)) {
            return ret;
        }
        for (String line : actualPackages.split("\n")) {
            // Comment lines are skipped even when indented, because the check runs on the trimmed
            // line. Blank lines fall through to parseLine, which returns null for them.
            if (line.trim().startsWith("#")) {
                continue;
            }
            PythonPackage p = parseLine(line, packageVersionPattern);
            if (p != null) {
                ret.add(p);
            }
        }
        return ret;
    }

    /**
     * Returns null in three cases: a blank line, a line that does not start with a name run
     * (logged at info level), or a name that fails PYTHON_PACKAGE_NAME_PATTERN (not logged).
     * Otherwise a package is always returned, with a null version string when the version pattern
     * finds nothing in the rest of the line.
     */
    public static PythonPackage parseLine(String line, Pattern packageVersionPattern) {
        if (StringUtils.isBlank(line)) {
            return null;
        }
        Matcher matcher = PYTHON_PACKAGE_LINE_PATTERN.matcher(line);
        if (!matcher.find()) {
            logger.info("Did not manage to parse package name: '" + line + "'");
            return null;
        }
        String packageName = matcher.group(1);
        if (!PYTHON_PACKAGE_NAME_PATTERN.matcher(packageName).matches()) {
            return null;
        }
        // find is used rather than matches, so the version pattern may sit anywhere in the
        // remainder. For 'numpy == 1.21.0' the remainder ' == 1.21.0' still yields '1.21.0',
        // thanks to the optional spaces in the version tail.
        Matcher packageVersionMatcher = packageVersionPattern.matcher(matcher.group(2));
        String packageVersion = null;
        if (packageVersionMatcher.find()) {
            packageVersion = packageVersionMatcher.group(1);
        }
        return new PythonPackage(packageName, packageVersion);
    }

    /**
     * Holds one environment's packages keyed by normalized name, plus its interpreter and
     * deployment mode. It answers the presence, version and framework-support questions asked by
     * the compatibility builders. The map is filled once in the constructor, and no method shown
     * here changes it afterward.
     */
    public static class PythonEnvPackages {
        public String envName;
        StandardPythonInterpreter pythonInterpreter;
        CodeEnvModel.CodeEnvDeploymentMode deploymentMode;
        /**
         * For lists built by parseLine the values are never null, because every PythonPackage
         * holds a fromString result, even for packages listed without a version.
         */
        Map<String, PythonPackageVersion> packages = new HashMap<>();

        /**
         * Packages required for regular visual ML; buildForRegularMl reports each entry that is
         * absent from the map. Mixed-case names such as 'Jinja2' still match, because lookups go
         * through normalize.
         */
        static final List<String> VISUAL_ML_PACKAGE_NAMES = Arrays.asList(
                "scikit-learn",
                "scipy",
                "xgboost",
                "lightgbm",
                "statsmodels",
                "Jinja2",
                "flask",
                "cloudpickle");

        /**
         * From this version on, a plain tensorflow install counts as GPU-capable in
         * getTensorflowSupport.
         */
        static final PythonPackageVersion MERGED_CPU_GPU_TENSORFLOW = PythonPackageVersion.fromString("2.1");

        /**
         * Versions at or above this, but below MIN_UNSUPPORTED_TENSORFLOW, map to LATEST_GPU.
         */
        static final PythonPackageVersion MAX_SUPPORTED_TENSORFLOW = PythonPackageVersion.fromString("2.6");
        /**
         * Versions at or above this map to UNSUPPORTED, whatever the package name.
         */
        static final PythonPackageVersion MIN_UNSUPPORTED_TENSORFLOW = PythonPackageVersion.fromString("3.0");

        /**
         * Declaration order matters: gt compares ordinals, so GPU.gt(CPU) is true, and reordering
         * the constants changes every gt result. supported is false only for NONE and UNSUPPORTED,
         * and supportsGpu is true only for the three GPU constants.
         */
        public enum TensorflowSupport {
            NONE(false, false),
            UNSUPPORTED(false, false),
            UNKNOWN_CPU(true, false),
            CPU(true, false),
            UNKNOWN_GPU(true, true),
            GPU(true, true),
            LATEST_GPU(true, true);

            public final boolean supported;
            public final boolean supportsGpu;

            TensorflowSupport(boolean supported, boolean supportsGpu) {
                this.supported = supported;
                this.supportsGpu = supportsGpu;
            }

            public boolean gt(TensorflowSupport otherTensorflowSupport) {
                return this.compareTo(otherTensorflowSupport) > 0;
            }
        }

        /**
         * tensorflow itself is left out because findMissingPackagesForKerasDL checks it separately
         * and accepts any of the tensorflow, tensorflow-gpu or tensorflow-cpu entries.
         */
        static final List<String> KERAS_DL_PACKAGE_NAMES_EXCEPT_TENSORFLOW = Arrays.asList(
                "keras",
                "Jinja2",
                "h5py",
                "pillow",
                "statsmodels",
                "flask",
                "scikit-learn"
        );

        /**
         * As with TensorflowSupport, gt compares declaration order, so later CUDA constants rank
         * higher. Every GPU_CUDA constant has both supported and supportsGpu set to true.
         */
        public enum MXNetSupport {
            NONE(false, false),
            UNSUPPORTED(false, false),
            CPU(true, false),
            GPU_CUDA92(true, true),
            GPU_CUDA100(true, true),
            GPU_CUDA101(true, true),
            GPU_CUDA102(true, true),
            GPU_CUDA110(true, true),
            GPU_CUDA112(true, true);

            public final boolean supported;
            public final boolean supportsGpu;

            MXNetSupport(boolean supported, boolean supportsGpu) {
                this.supported = supported;
                this.supportsGpu = supportsGpu;
            }

            public boolean gt(MXNetSupport otherMXNetSupport) {
                return this.compareTo(otherMXNetSupport) > 0;
            }
        }


        /**
         * mxnet is checked apart from this list by findMissingPackagesForMxnetTimeseries, which
         * accepts any of the CUDA-specific mxnet package names.
         */
        static final List<String> TIMESERIES_PACKAGE_NAMES_EXCEPT_MXNET = Arrays.asList(
                "scikit-learn",
                "scipy",
                "statsmodels",
                "Jinja2",
                "flask",
                "cloudpickle",
                "gluonts",
                "pmdarima");

        /**
         * Required by findMissingPackagesForTorchTimeseries. These are exact names, so no variant
         * spelling is accepted in their place.
         */
        static final List<String> TORCH_TIMESERIES_NAMES = Arrays.asList(
                "torch",
                "pytorch-lightning"
        );

        static final List<String> CAUSAL_ML_PACKAGE_NAMES = Arrays.asList(
            "scikit-learn",
            "scipy",
            "xgboost",
            "lightgbm",
            "statsmodels",
            "Jinja2",
            "flask",
            "cloudpickle",
            "econml"
        );

        static final List<String> DEEP_NEURAL_NETWORK_PACKAGE_NAMES = Arrays.asList(
            "skorch",
            "torch"
        );

        /**
         * Required by both the LLM and agent evaluation builders through buildForGenAIEvaluation.
         * ragas is not listed because that method checks it together with the interpreter version.
         */
        static final List<String> GENAI_EVALUATION_RECIPE_PACKAGE_NAMES = Arrays.asList(
            "langchain",
            "pydantic",
            "bert-score",
            "torch",
            "sacrebleu",
            "rouge-score"
        );

        static final List<String> TABICL_PACKAGE_NAMES = Arrays.asList(
            "scikit-learn",
            "torch",
            "scipy"
        );

        /**
         * The v2 list adds the tabicl package itself, which buildForTabICLv2 also checks against
         * the interpreter's version range.
         */
        static final List<String> TABICLV2_PACKAGE_NAMES = Arrays.asList(
                "tabicl",
                "scikit-learn",
                "torch",
                "scipy"
        );

        static final List<String> CATBOOST_PACKAGES_NAMES = Arrays.asList(
            "catboost",
            "scikit-learn",
            "scipy"
        );

        /**
         * Later entries overwrite earlier ones with the same normalized key. So 'PyYAML' followed
         * by 'pyyaml' keeps the second version.
         */
        PythonEnvPackages(String envName,
                          CodeEnvModel.CodeEnvDeploymentMode deploymentMode,
                          List<PythonPackage> packageList,
                          StandardPythonInterpreter pythonInterpreter) {
            this.envName = envName;
            this.deploymentMode = deploymentMode;
            this.pythonInterpreter = pythonInterpreter;
            for (PythonPackage pythonPackage : packageList) {
                packages.put(normalize(pythonPackage.packageName), pythonPackage.version);
            }
        }

        /**
         * Lowercases the name and turns underscores into hyphens, so 'Scikit_Learn' and
         * 'scikit-learn' share a key. Dots are kept, so 'zope.interface' and 'zope-interface'
         * remain distinct keys.
         */
        String normalize(String packageName) {
            return packageName.toLowerCase().replace('_', '-');
        }

        public boolean hasPackage(String packageName) {
            return packages.containsKey(normalize(packageName));
        }

        /**
         * Returns the requested names as given, in input order, not their normalized form. An
         * empty result means every name is present.
         */
        public List<String> findMissingPackages(List<String> packageNameList) {
            List<String> missingPackages = new ArrayList<>();
            for (String p : packageNameList) {
                if (!hasPackage(p)) {
                    missingPackages.add(p);
                }
            }
            return missingPackages;
        }

        public PythonPackageVersion getPackageVersion(String packageName) {
            return packages.get(normalize(packageName));
        }

        /**
         * Adds 'tensorflow' when no tensorflow variant is present. For the plain tensorflow
         * package at 2.17 or later on macOS, it also requires tensorflow-metal. An entry with no
         * version string has no components and sorts below 2.17, so it never triggers that extra
         * requirement.
         */
        List<String> findMissingPackagesForKerasDL() {
            List<String> missingPackages = findMissingPackages(KERAS_DL_PACKAGE_NAMES_EXCEPT_TENSORFLOW);
            PythonPackage tensorflowPackage = getTensorflowPackage();
            if (tensorflowPackage == null) {
                missingPackages.add("tensorflow");
            } else {
                if ("tensorflow".equals(tensorflowPackage.packageName)
                        && tensorflowPackage.version.gte(PythonPackageVersion.fromString("2.17"))) {
                    PythonPackage tensorflowMetalPackage = getPackage("tensorflow-metal");
                    if (DKUtils.isOsMacOS() && tensorflowMetalPackage == null) {
                        missingPackages.add("tensorflow-metal");
                    }
                }
            }
            return missingPackages;
        }

        List<String> findMissingPackagesForTimeseries() {
            return findMissingPackages(TIMESERIES_PACKAGE_NAMES_EXCEPT_MXNET);
        }


        List<String> findMissingPackagesForMxnetTimeseries() {
            List<String> missingPackages = new ArrayList<>();
            if (getMxnetPackage() == null) {
                missingPackages.add("mxnet");
            }
            return missingPackages;
        }

        List<String> findMissingPackagesForTorchTimeseries() {
            return findMissingPackages(TORCH_TIMESERIES_NAMES);
        }

        /**
         * The returned record carries the name that was asked for, not the spelling from the
         * listing. getTensorflowSupport and getMxnetSupport rely on this when they compare against
         * literal names such as 'tensorflow-gpu'. Returns null when the normalized name is absent.
         */
        private PythonPackage getPackage(String packageName) {
            PythonPackageVersion version = getPackageVersion(packageName);
            if (version != null) {
                return new PythonPackage(packageName, version);
            }
            return null;
        }

        /**
         * Preference order is tensorflow-gpu, then tensorflow, then tensorflow-cpu. When several
         * are installed, only the first one found is used for every tensorflow decision.
         */
        private PythonPackage getTensorflowPackage() {
            PythonPackage tensorflowPackage = getPackage("tensorflow-gpu");
            if (tensorflowPackage == null) {
                tensorflowPackage = getPackage("tensorflow");
            }
            if (tensorflowPackage == null) {
                tensorflowPackage = getPackage("tensorflow-cpu");
            }
            return tensorflowPackage;
        }

        /**
         * Null when no tensorflow variant is installed. Otherwise it is the version of the variant
         * getTensorflowPackage prefers, which may be unknown.
         */
        PythonPackageVersion getTensorflowVersion() {
            PythonPackage tfPackage = getTensorflowPackage();
            if (tfPackage != null) {
                return tfPackage.version;
            }
            return null;
        }

        /**
         * Checks run in this order. No package gives NONE. An unknown version gives UNKNOWN_GPU
         * for tensorflow-gpu and UNKNOWN_CPU otherwise. Then 3.0 or later gives UNSUPPORTED, 2.6
         * or later gives LATEST_GPU, tensorflow-gpu or 2.1 or later gives GPU, and anything else
         * gives CPU. Examples: 2.10 gives LATEST_GPU because 10 is compared numerically with 6;
         * 2.4 gives GPU even for tensorflow-cpu; tensorflow 1.15 gives CPU.
         */
        TensorflowSupport getTensorflowSupport() {
            PythonPackage tensorflowPackage = getTensorflowPackage();
            if (tensorflowPackage == null) {
                return TensorflowSupport.NONE;
            }
            PythonPackageVersion tensorflowVersion = tensorflowPackage.version;
            if (tensorflowVersion.unknown) {
                if ("tensorflow-gpu".equals(tensorflowPackage.packageName)) {
                    return TensorflowSupport.UNKNOWN_GPU;
                }
                return TensorflowSupport.UNKNOWN_CPU;
            }
            if (tensorflowVersion.gte(MIN_UNSUPPORTED_TENSORFLOW)) {
                return TensorflowSupport.UNSUPPORTED;
            }
            if (tensorflowVersion.gte(MAX_SUPPORTED_TENSORFLOW)) {
                return TensorflowSupport.LATEST_GPU;
            }
            if ("tensorflow-gpu".equals(tensorflowPackage.packageName)
                || tensorflowVersion.gte(MERGED_CPU_GPU_TENSORFLOW)) {
                return TensorflowSupport.GPU;
            }
            return TensorflowSupport.CPU;
        }

        /**
         * Tries CUDA-specific names from cu112 down to cu92, and plain mxnet last. So when several
         * are installed, the highest CUDA one is used.
         */
        private PythonPackage getMxnetPackage() {
            PythonPackage mxnetPackage = getPackage("mxnet-cu112");
            if (mxnetPackage == null) {
                mxnetPackage = getPackage("mxnet-cu110");
            }
            if (mxnetPackage == null) {
                mxnetPackage = getPackage("mxnet-cu102");
            }
            if (mxnetPackage == null) {
                mxnetPackage = getPackage("mxnet-cu101");
            }
            if (mxnetPackage == null) {
                mxnetPackage = getPackage("mxnet-cu100");
            }
            if (mxnetPackage == null) {
                mxnetPackage = getPackage("mxnet-cu92");
            }
            if (mxnetPackage == null) {
                mxnetPackage = getPackage("mxnet");
            }
            return mxnetPackage;
        }

        PythonPackageVersion getMxnetVersion() {
            PythonPackage mxnetPackage = getMxnetPackage();
            if (mxnetPackage != null) {
                return mxnetPackage.version;
            }
            return null;
        }

        /**
         * The version must be known and lie within the interpreter's range for mxnet, lower bound
         * included and upper bound excluded; otherwise UNSUPPORTED is returned before the name is
         * looked at. Past that check, the matched package name picks the CUDA constant, and plain
         * mxnet gives CPU.
         */
        MXNetSupport getMxnetSupport() {
            PythonPackage mxnetPackage = getMxnetPackage();
            if (mxnetPackage == null) {
                return MXNetSupport.NONE;
            }
            PythonPackageVersion mxnetVersion = mxnetPackage.version;
            if (mxnetVersion.unknown
                    || mxnetVersion.lt(pythonInterpreter.minSupportedVersion("mxnet"))
                    || mxnetVersion.gte(pythonInterpreter.minUnsupportedVersion("mxnet"))) {
                return MXNetSupport.UNSUPPORTED;
            }
            if ("mxnet-cu112".equals(mxnetPackage.packageName)) {
                return MXNetSupport.GPU_CUDA112;
            }
            if ("mxnet-cu110".equals(mxnetPackage.packageName)) {
                return MXNetSupport.GPU_CUDA110;
            }
            if ("mxnet-cu102".equals(mxnetPackage.packageName)) {
                return MXNetSupport.GPU_CUDA102;
            }
            if ("mxnet-cu101".equals(mxnetPackage.packageName)) {
                return MXNetSupport.GPU_CUDA101;
            }
            if ("mxnet-cu100".equals(mxnetPackage.packageName)) {
                return MXNetSupport.GPU_CUDA100;
            }
            if ("mxnet-cu92".equals(mxnetPackage.packageName)) {
                return MXNetSupport.GPU_CUDA92;
            }
            return MXNetSupport.CPU;
        }
    }

    /**
     * Pairs a package name with its parsed version. The String constructor always produces a
     * version object, which is marked unknown when the string is null.
     */
    static class PythonPackage {
        final PythonPackageVersion version;
        final String packageName;

        PythonPackage(String packageName, String versionString) {
            this.packageName = packageName;
            version = PythonPackageVersion.fromString(versionString);
        }

        PythonPackage(String packageName, PythonPackageVersion version) {
            this.packageName = packageName;
            this.version = version;
        }
    }

    /**
     * Parsed form of a version string, used for every comparison here. Only runs of digits and
     * runs of lowercase letters become components. Dots are dropped, and any other character,
     * including uppercase letters, '-', '+' or '!', is skipped. So '1.10.0rc1' gives 1, 10, 0, rc,
     * 1 and '2.0+cpu' gives 2, 0, cpu.
     */
    public static class PythonPackageVersion {
        private static final Pattern PY_PACKAGE_VERSION_COMPONENT = Pattern.compile("(\\d+|[a-z]+|\\.)");
        // Components are compared one by one: as numbers when both are numeric, otherwise as strings (missing ones first)
        String stringRepr;
        /**
         * Set only when fromString receives null. A string such as 'X', with no digits or
         * lowercase letters, gives empty components, but unknown stays false.
         */
        boolean unknown = false;
        List<String> components = new ArrayList<>();

        public static PythonPackageVersion fromString(String versionString) {
            PythonPackageVersion version = new PythonPackageVersion();
            version.stringRepr = versionString;
            if (versionString != null) {
                Matcher matcher = PY_PACKAGE_VERSION_COMPONENT.matcher(versionString);
                while (matcher.find()) {
                    String group = matcher.group(1);
                    if (!".".equals(group)) {
                        version.components.add(group);
                    }
                }
            } else {
                version.unknown = true;
            }
            return version;
        }

        /**
         * Walks both component lists up to the longer length, padding the shorter with null.
         * Numeric pairs compare as ints, so 2.10 is greater than 2.6. Any other pair compares as
         * strings with null first, so '2' sorts before '2.0', and 1.0rc1 sorts after 1.0.1 because
         * 'rc' follows '1'. The chain keeps the first non-zero result, and the raw strings break
         * ties last, so '1-0' sorts just before '1.0'. Two unknown versions compare equal. A digit
         * run beyond int range makes Integer.parseInt throw NumberFormatException.
         */
        public int compareTo(PythonPackageVersion otherVersion) {
            ComparisonChain chain = ComparisonChain.start();
            for (int j = 0; j < Math.max(components.size(), otherVersion.components.size()); j++) {
                String component = j < components.size() ? components.get(j) : null;
                String otherComponent = j < otherVersion.components.size() ? otherVersion.components.get(j) : null;
                if (NumberUtils.isDigits(component) && NumberUtils.isDigits(otherComponent)) {
                    chain = chain.compare(Integer.parseInt(component), Integer.parseInt(otherComponent));
                } else  {
                    chain = chain.compare(component, otherComponent, Ordering.natural().nullsFirst());
                }
            }
            return chain.compare(stringRepr, otherVersion.stringRepr, Ordering.natural().nullsFirst()).result();
        }

        public boolean gt(PythonPackageVersion otherVersion) {
            return this.compareTo(otherVersion) > 0;
        }

        public boolean gte(PythonPackageVersion otherVersion) {
            return this.compareTo(otherVersion) >= 0;
        }

        public boolean lt(PythonPackageVersion otherVersion) {
            return this.compareTo(otherVersion) < 0;
        }
        public boolean lte(PythonPackageVersion otherVersion) {
            return this.compareTo(otherVersion) <= 0;
        }

        @Override
        public String toString() {
            // An unknown version prints as '__no_version__', and that text is what reasons such as
            // those built by checkPackageSupported show.
            if (stringRepr != null) {
                return stringRepr;
            }
            return "__no_version__";
        }
    }

    /**
     * Compatibility verdict for one feature. compatible starts true, every added reason sets it to
     * false, and some builders also assign it directly. displayName is appended to most reasons,
     * so it reads as the end of the sentence, for example 'Missing packages scipy to run visual ML
     * models'.
     */
    public static class CompatibilityInfo {
        public String displayName;
        public boolean compatible = true;
        public List<String> reasons = new ArrayList<>();

        public CompatibilityInfo(String displayName) {
            this.displayName = displayName;
        }

        public void addBuiltinIncompatibilityReason() {
            addIncompatibilityReason("Builtin env does not support");
        }

        /**
         * Joins the two parts with one space: 'Builtin env does not support' and 'catboost
         * algorithm' give 'Builtin env does not support catboost algorithm'.
         */
        public void addIncompatibilityReason(String baseReason) {
            compatible = false;
            reasons.add(baseReason + " " + displayName);
        }

        /**
         * An empty list leaves the object unchanged. Otherwise all names go into a single reason,
         * for example 'Missing packages scipy, flask to run visual ML models'.
         */
        public void setIncompatibleIfMissingPackages(List<String> missingPackages) {
            if (!missingPackages.isEmpty()) {
                addIncompatibilityReason("Missing packages " + StringUtils.join(missingPackages, ", ") + " to run");
            }
        }

        /**
         * Unlike addIncompatibilityReason, this text does not end with displayName; it embeds the
         * interpreter's toString instead.
         */
        public void setIncompatibleIfDeprecatedPythonInterpreter(StandardPythonInterpreter pythonInterpreter) {
            if (pythonInterpreter.isDeprecated()) {
                compatible = false;
                reasons.add("Python interpreter: '" + pythonInterpreter + "' is deprecated and will soon be removed");
            }
        }

    }
    public static class CompatibilityInfoWithGPUSupport extends CompatibilityInfo {
        boolean supportsGpu;

        CompatibilityInfoWithGPUSupport(String displayName) {
            super(displayName);
            // supportsGpu still holds its default false while the constructor runs, so every
            // instance starts with the ' (CPU)' suffix. markGpuSupported later swaps the suffix
            // and sets the flag.
            this.displayName = displayName + (supportsGpu ? " (GPU or CPU)" : " (CPU)");
        }
    }

    public static class KerasCompatibilityInfo extends CompatibilityInfoWithGPUSupport {
        /**
         * Set by buildForKeras from the tensorflow version found. It stays false when no
         * tensorflow variant is installed.
         */
        boolean isAtLeastTensorflow2_2;

        KerasCompatibilityInfo(String displayName) {
            super(displayName);
        }
    }

    /**
     * Per-feature report on running visual ML in one environment. Each public final field is a
     * separate CompatibilityInfo. The env constructor runs one builder per field, while the
     * no-argument constructor leaves every field compatible with no reasons.
     */
    public static class CodeEnvVisualMLCompat {

        public final String envName;

        public final CompatibilityInfo regularMl = new CompatibilityInfo("visual ML models");
        public final CompatibilityInfo multiTargetRegression = new CompatibilityInfo("multi-target regression models");
        public final CompatibilityInfo monotonicConstraints = new CompatibilityInfo("monotonic constraints");
        public final CompatibilityInfo keepMissingNumericalAsNaN = new CompatibilityInfo("non-imputed empty numerical input");
        public final KerasCompatibilityInfo keras = new KerasCompatibilityInfo("deep learning models with Keras");
        public final CompatibilityInfoWithGPUSupport timeseries = new CompatibilityInfoWithGPUSupport("time series forecasting models");

        public final CompatibilityInfoWithGPUSupport torchTimeseries = new CompatibilityInfoWithGPUSupport("time series forecasting models using Torch: Simple Feed Forward, DeepAR");
        public final CompatibilityInfoWithGPUSupport mxnetTimeseries = new CompatibilityInfoWithGPUSupport("time series forecasting models using MXNet: Simple Feed Forward, DeepAR, Transformer and MQ-CNN");
        public final CompatibilityInfo prophet = new CompatibilityInfo("prophet algorithm");
        public final CompatibilityInfo gluonts = new CompatibilityInfo("gluonts algorithm");
        public final CompatibilityInfo neuralforecast = new CompatibilityInfo("neuralforecast algorithm");
        public final CompatibilityInfo statsmodel = new CompatibilityInfo("statsmodel algorithm");
        public final CompatibilityInfo statsforecast = new CompatibilityInfo("croston algorithm");
        public final CompatibilityInfo pmdarima = new CompatibilityInfo("pdmarima algorithm");
        public final CompatibilityInfo classicalMLTs = new CompatibilityInfo("classical ML models");
        public final CompatibilityInfo causal = new CompatibilityInfo("causal prediction models");
        public final CompatibilityInfo sentenceEmbedding = new CompatibilityInfo("text embedding preprocessing");
        public final CompatibilityInfo bayesianSearch = new CompatibilityInfo("hyperparameters bayesian search");
        public final CompatibilityInfo deepNeuralNetwork = new CompatibilityInfo("deep neural network algorithm");
        public final CompatibilityInfo hdbscan = new CompatibilityInfo("hdbscan algorithm");
        public final CompatibilityInfo llmEvaluation = new CompatibilityInfo("LLM evaluation default metrics");
        public final CompatibilityInfo agentEvaluation = new CompatibilityInfo("agent evaluation metrics");
        public final CompatibilityInfo tabicl = new CompatibilityInfo("tabicl algorithm");
        public final CompatibilityInfo tabiclv2 = new CompatibilityInfo("tabicl v2 algorithm");
        public final CompatibilityInfo xgboostCategoricalData = new CompatibilityInfo("xgboost categorical data");
        public final CompatibilityInfo xgboostAutoAndApproxOnGPU = new CompatibilityInfo("xgboost auto and approx tree methods on GPU");
        public final CompatibilityInfo catboost = new CompatibilityInfo("catboost algorithm");

        /**
         * Each builder writes only to the field it is named for, including the helpers it calls.
         * So the order of these calls does not affect any result.
         */
        public CodeEnvVisualMLCompat(PythonEnvPackages env) {
            this.envName = env.envName;

            buildForRegularMl(env);
            buildForMultiTargetRegression(env);
            buildForKeras(env);
            buildForTimeseriesForecasting(env);
            buildForMxnetTimeseries(env);
            buildForTorchTimeseries(env);

            buildForProphet(env);
            buildForGluonts(env);
            buildForNeuralForecast(env);
            buildForStatsmodel(env);
            buildForStatsforecast(env);
            buildForPmdarima(env);

            buildForClassicalMLTs(env);
            buildForCausalPrediction(env);

            buildForBayesianSearch(env);
            buildForSentenceEmbedding(env);
            buildForDeepNeuralNetwork(env);
            buildForHDBScan(env);
            buildForLLMEvaluation(env);
            buildForAgentEvaluation(env);
            buildForTabICL(env);
            buildForTabICLv2(env);
            buildForMonotonicConstraints(env);
            buildForMissingNumericalAsNaN(env);
            buildForXGBoostCategoricalData(env);
            buildForXGBoostAutoAndApproxOnGPU(env);
            buildForCatBoost(env);
        }

        /**
         * Used by builtinEnvCompatibility. envName stays null and no package checks run, so every
         * field starts compatible.
         */
        public CodeEnvVisualMLCompat() {
            this.envName = null;
        }

        /**
         * Must run before any reason is added, because each reason copies displayName at the
         * moment it is added; buildForKeras, buildForMxnetTimeseries and buildForTorchTimeseries
         * therefore call it first. A second call on the same object would append ' (GPU or CPU)'
         * again, because the name then no longer ends with ' (CPU)'.
         */
        private static void markGpuSupported(CompatibilityInfoWithGPUSupport compatibilityInfo) {
            compatibilityInfo.supportsGpu = true;
            compatibilityInfo.displayName = StringUtils.removeEnd(compatibilityInfo.displayName, " (CPU)") + " (GPU or CPU)";
        }

        /**
         * Order of steps: the GPU suffix first, then interpreter deprecation, missing packages,
         * the tensorflow 2.2 flag, and the version-range checks. tensorflow is range-checked only
         * when getTensorflowSupport says UNSUPPORTED, and that check looks up the plain
         * 'tensorflow' entry. scikit-learn is always range-checked when it is present.
         */
        private void buildForKeras(PythonEnvPackages env) {
            PythonEnvPackages.TensorflowSupport tfSupport = env.getTensorflowSupport();
            if (tfSupport.supportsGpu) {
                markGpuSupported(keras);
            }
            keras.setIncompatibleIfDeprecatedPythonInterpreter(env.pythonInterpreter);
            keras.setIncompatibleIfMissingPackages(env.findMissingPackagesForKerasDL());
            PythonPackageVersion tfVersion = env.getTensorflowVersion();
            // A null version (no tensorflow) gives false. An unknown version has no components and
            // sorts below 2.2, so it also gives false.
            keras.isAtLeastTensorflow2_2 = tfVersion != null && tfVersion.gte(PythonPackageVersion.fromString("2.2"));
            if (PythonEnvPackages.TensorflowSupport.UNSUPPORTED.equals(tfSupport)) {
                checkPackageSupported("tensorflow", env, keras);
            }
            checkPackageSupported("scikit-learn", env, keras);
        }

        /**
         * The scikit-learn range check is skipped when the package is absent, because
         * checkPackageSupported returns early; the absence is already reported by the presence
         * list.
         */
        public void buildForRegularMl(PythonEnvPackages env) {
            regularMl.setIncompatibleIfDeprecatedPythonInterpreter(env.pythonInterpreter);
            regularMl.setIncompatibleIfMissingPackages(env.findMissingPackages(PythonEnvPackages.VISUAL_ML_PACKAGE_NAMES));
            checkPackageSupported("scikit-learn", env, regularMl);
        }

        public void buildForMultiTargetRegression(PythonEnvPackages env) {
            multiTargetRegression.setIncompatibleIfDeprecatedPythonInterpreter(env.pythonInterpreter);
            // Same checks as regular ML, but xgboost, lightgbm and statsmodels are not required.
            multiTargetRegression.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("scikit-learn", "scipy", "Jinja2", "flask", "cloudpickle")));
            checkPackageSupported("scikit-learn", env, multiTargetRegression);
        }

        /**
         * Three layers: presence of scikit-optimize, its version against the interpreter's range,
         * then its version against the range the installed scikit-learn allows. This builder does
         * not check interpreter deprecation.
         */
        private void buildForBayesianSearch(PythonEnvPackages env) {
            bayesianSearch.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("scikit-optimize")));
            checkPackageSupported("scikit-optimize", env, bayesianSearch);
            checkScikitOptimizeAndScikitLearnCompatibility(env);
        }

        private void buildForSentenceEmbedding(PythonEnvPackages env) {
            sentenceEmbedding.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("sentence-transformers")));
            checkPackageSupported("sentence-transformers", env, sentenceEmbedding);
        }

        /**
         * pmdarima and scipy are cross-checked only when both are installed, and any mismatch is
         * added to this same timeseries object.
         */
        public void buildForTimeseriesForecasting(PythonEnvPackages env) {
            timeseries.setIncompatibleIfDeprecatedPythonInterpreter(env.pythonInterpreter);
            timeseries.setIncompatibleIfMissingPackages(env.findMissingPackagesForTimeseries());
            checkPackageSupported("scikit-learn", env, timeseries);
            checkPmdArimaAndScipyCompatibility(env);
        }

        /**
         * A missing mxnet produces only the missing-package reason: getMxnetSupport returns NONE,
         * so the range check is skipped. For an UNSUPPORTED result, the range reason is looked up
         * under the plain 'mxnet' name.
         */
        private void buildForMxnetTimeseries(PythonEnvPackages env) {
            PythonEnvPackages.MXNetSupport mxnetSupport = env.getMxnetSupport();
            if (mxnetSupport.supportsGpu) {
                markGpuSupported(mxnetTimeseries);
            }
            mxnetTimeseries.setIncompatibleIfMissingPackages(env.findMissingPackagesForMxnetTimeseries());
            if (PythonEnvPackages.MXNetSupport.UNSUPPORTED.equals(mxnetSupport)) {
                checkPackageSupported("mxnet", env, mxnetTimeseries);
            }
         }

        private void buildForTorchTimeseries(PythonEnvPackages env) {
            // torch can run on gpu or cpu. We consider that it is supported on gpu by default
            markGpuSupported(torchTimeseries);
            // Interpreters below 3.7 get a fixed reason. The package check still runs afterward,
            // so both reasons can appear together.
            if (!env.pythonInterpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON37)) {
                torchTimeseries.addIncompatibilityReason("Python 3.6 and lower are not supported to run");
            }
            torchTimeseries.setIncompatibleIfMissingPackages(env.findMissingPackagesForTorchTimeseries());
        }

        public void buildForProphet(PythonEnvPackages env) {
            prophet.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("prophet")));
            checkPackageSupported("prophet", env, prophet);
        }

        public void buildForGluonts(PythonEnvPackages env) {
            gluonts.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("gluonts")));
            checkPackageSupported("gluonts", env, gluonts);
        }

        public void buildForNeuralForecast(PythonEnvPackages env) {
            neuralforecast.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("neuralforecast")));
            checkPackageSupported("neuralforecast", env, neuralforecast);
        }

        public void buildForStatsmodel(PythonEnvPackages env) {
            statsmodel.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("statsmodels")));
            checkPackageSupported("statsmodels", env, statsmodel);
        }

        /**
         * The interpreter is checked first, then presence and range. An old interpreter and a
         * missing package yield two separate reasons.
         */
        public void buildForStatsforecast(PythonEnvPackages env) {
            if (!env.pythonInterpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON39)) {
                statsforecast.addIncompatibilityReason("Python 3.8 and lower are not supported to run");
            }
            statsforecast.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("statsforecast")));
            checkPackageSupported("statsforecast", env, statsforecast);

        }
        public void buildForPmdarima(PythonEnvPackages env) {
            pmdarima.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("pmdarima")));
            checkPackageSupported("pmdarima", env, pmdarima);

        }

        public void buildForClassicalMLTs(PythonEnvPackages env) {
            classicalMLTs.setIncompatibleIfMissingPackages(env.findMissingPackages(Arrays.asList("scikit-learn")));
            checkPackageSupported("scikit-learn", env, classicalMLTs);
        }

        /**
         * econml and scikit-learn are range-checked independently, so one environment can collect
         * both version reasons on top of any missing packages.
         */
        public void buildForCausalPrediction(PythonEnvPackages env) {
            causal.compatible = true;
            causal.setIncompatibleIfMissingPackages(env.findMissingPackages(PythonEnvPackages.CAUSAL_ML_PACKAGE_NAMES));
            checkPackageSupported("econml", env, causal);
            checkPackageSupported("scikit-learn", env, causal);
        }

        /**
         * Below Python 3.6 no package checks run, and a single reason is added that reads 'Python
         * version incompatible with deep neural network algorithm'.
         */
        public void buildForDeepNeuralNetwork(PythonEnvPackages env) {
            if (env.pythonInterpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON36)) {
                deepNeuralNetwork.setIncompatibleIfMissingPackages(env.findMissingPackages(PythonEnvPackages.DEEP_NEURAL_NETWORK_PACKAGE_NAMES));
                checkPackageSupported("torch", env, deepNeuralNetwork);
                checkPackageSupported("skorch", env, deepNeuralNetwork);
            } else {
                deepNeuralNetwork.addIncompatibilityReason("Python version incompatible with");
            }
        }

        /**
         * Accepts interpreters from 3.9 through 3.13 inclusive. The scikit-learn floor of 1.1.2 is
         * checked only when scikit-learn is present, since its absence is already reported by
         * TABICL_PACKAGE_NAMES. Example: 1.1 has components 1, 1 against 1, 1, 2; its missing
         * third component sorts first, so 1.1 fails.
         */
        public void buildForTabICL(PythonEnvPackages env) {
            if (env.pythonInterpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON39)
                    && env.pythonInterpreter.isVersionLowerOrEqual(StandardPythonInterpreter.PYTHON313)) {
                tabicl.setIncompatibleIfMissingPackages(env.findMissingPackages(PythonEnvPackages.TABICL_PACKAGE_NAMES));
                PythonPackageVersion sklearnVersion = env.getPackageVersion("scikit-learn");
                if (sklearnVersion != null && !sklearnVersion.gte(PythonPackageVersion.fromString("1.1.2"))) {
                    tabicl.addIncompatibilityReason("Scikit-learn version must be greater or equal to 1.1.2 to run");
                }
            } else {
                tabicl.addIncompatibilityReason("Python version incompatible with");
            }
        }

        /**
         * Requires Python 3.10 or later with no upper limit. The tabicl range itself comes from
         * the interpreter's bounds.
         */
        public void buildForTabICLv2(PythonEnvPackages env) {
            if(env.pythonInterpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON310)) {
                tabiclv2.setIncompatibleIfMissingPackages(env.findMissingPackages(PythonEnvPackages.TABICLV2_PACKAGE_NAMES));
                checkPackageSupported("tabicl", env, tabiclv2);
            } else {
                tabiclv2.addIncompatibilityReason("Python 3.10 or later is required");
            }
        }

        public void buildForCatBoost(PythonEnvPackages env) {
            if(env.pythonInterpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON39)) {
                catboost.setIncompatibleIfMissingPackages(env.findMissingPackages(PythonEnvPackages.CATBOOST_PACKAGES_NAMES));
                checkPackageSupported("catboost", env, catboost);
            } else {
                catboost.addIncompatibilityReason("Python version incompatible with");
            }
        }

        /**
         * A missing scikit-learn also takes the else branch, so the reason names the 1.3 floor
         * rather than a missing package. Both '1.3' and '1.3.0' pass, because the extra trailing
         * '0' sorts above a missing component.
         */
        private void buildForHDBScan(PythonEnvPackages env) {
            PythonPackageVersion packageVersion = env.getPackageVersion("scikit-learn");
            if (packageVersion != null && packageVersion.gte(PythonPackageVersion.fromString("1.3"))) {
                hdbscan.compatible = true;
            } else {
                hdbscan.compatible = false;
                hdbscan.addIncompatibilityReason("Scikit-learn version must be greater or equal to 1.3 to run");
            }
        }

        public void buildForLLMEvaluation(PythonEnvPackages env) {
            buildForGenAIEvaluation(env, llmEvaluation);
        }

        public void buildForAgentEvaluation(PythonEnvPackages env) {
            buildForGenAIEvaluation(env, agentEvaluation);
        }

        /**
         * Works on whichever object is passed, so the LLM and agent results are computed the same
         * way. ragas is judged together with the interpreter: absent on 3.8 or lower adds a
         * reason, and a ragas below 0.2 on 3.9 or later adds a removal reason. All other
         * combinations add nothing.
         */
        private void buildForGenAIEvaluation(PythonEnvPackages env, CompatibilityInfo compatibilityInfo) {
            compatibilityInfo.setIncompatibleIfMissingPackages(env.findMissingPackages(PythonEnvPackages.GENAI_EVALUATION_RECIPE_PACKAGE_NAMES));

            PythonPackageVersion ragasPackageVersion = env.getPackageVersion("ragas");
            if (ragasPackageVersion == null && env.pythonInterpreter.isVersionLowerOrEqual(StandardPythonInterpreter.PYTHON38)) {
                compatibilityInfo.compatible = false;
                compatibilityInfo.addIncompatibilityReason("Missing package: Ragas 0.1.X");
            } else if (ragasPackageVersion != null && ragasPackageVersion.lt(PythonPackageVersion.fromString("0.2"))
                    && env.pythonInterpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON39)) {
                compatibilityInfo.compatible = false;
                compatibilityInfo.addIncompatibilityReason("Ragas 0.1.X is deprecated. Please remove ragas from your Code Environment. Evaluation will use internal ragas.");
            }

            // pydantic is also in the required list, so a missing pydantic yields both a
            // missing-package reason and this one. '2' and '2.0' pass. '1.10' fails because 1 is
            // less than 2, and a pydantic listed without a version has no components and also
            // fails.
            PythonPackageVersion pydanticPackageVersion = env.getPackageVersion("pydantic");
            if (pydanticPackageVersion == null || pydanticPackageVersion.lt(PythonPackageVersion.fromString("2"))) {
                compatibilityInfo.compatible = false;
                compatibilityInfo.addIncompatibilityReason("Pydantic version must be greater than 2 to run");
            }
        }

        /**
         * Same shape as the hdbscan check, with a 1.4 floor. An absent scikit-learn also reports
         * the floor.
         */
        private void buildForMonotonicConstraints(PythonEnvPackages env) {
            PythonPackageVersion packageVersion = env.getPackageVersion("scikit-learn");
            if (packageVersion != null && packageVersion.gte(PythonPackageVersion.fromString("1.4"))) {
                monotonicConstraints.compatible = true;
            } else {
                monotonicConstraints.compatible = false;
                monotonicConstraints.addIncompatibilityReason("Scikit-learn version must be greater or equal to 1.4 to run");
            }
        }

        private void buildForMissingNumericalAsNaN(PythonEnvPackages env) {
            PythonPackageVersion packageVersion = env.getPackageVersion("scikit-learn");
            if (packageVersion != null && packageVersion.gte(PythonPackageVersion.fromString("1.3"))) {
                keepMissingNumericalAsNaN.compatible = true;
            } else {
                keepMissingNumericalAsNaN.compatible = false;
                keepMissingNumericalAsNaN.addIncompatibilityReason("Scikit-learn version must be greater or equal to 1.3 to support");
            }
        }

        /**
         * This check and the next use the same 2.0 xgboost floor and differ only in which object
         * they fill. An absent xgboost fails both.
         */
        private void buildForXGBoostCategoricalData(PythonEnvPackages env) {
            PythonPackageVersion packageVersion = env.getPackageVersion("xgboost");
            if (packageVersion != null && packageVersion.gte(PythonPackageVersion.fromString("2.0"))) {
                xgboostCategoricalData.compatible = true;
            } else {
                xgboostCategoricalData.compatible = false;
                xgboostCategoricalData.addIncompatibilityReason("XGBoost version must be greater or equal to 2.0 to support");
            }
        }

        private void buildForXGBoostAutoAndApproxOnGPU(PythonEnvPackages env) {
            PythonPackageVersion packageVersion = env.getPackageVersion("xgboost");
            if (packageVersion != null && packageVersion.gte(PythonPackageVersion.fromString("2.0"))) {
                xgboostAutoAndApproxOnGPU.compatible = true;
            } else {
                xgboostAutoAndApproxOnGPU.compatible = false;
                xgboostAutoAndApproxOnGPU.addIncompatibilityReason("XGBoost version must be greater or equal to 2.0 to support");
            }
        }

        /**
         * Starts from all-compatible objects and adds the builtin reason to 17 of the 27 fields.
         * The other ten keep compatible true: regularMl, multiTargetRegression,
         * monotonicConstraints, keepMissingNumericalAsNaN, timeseries, statsmodel, classicalMLTs,
         * hdbscan and both xgboost fields. GPU-aware fields keep their ' (CPU)' suffix in these
         * reasons.
         */
        public static CodeEnvVisualMLCompat builtinEnvCompatibility() {
            CodeEnvVisualMLCompat ret = new CodeEnvVisualMLCompat();
            ret.bayesianSearch.addBuiltinIncompatibilityReason();
            ret.sentenceEmbedding.addBuiltinIncompatibilityReason();
            ret.keras.addBuiltinIncompatibilityReason();
            ret.prophet.addBuiltinIncompatibilityReason();
            ret.statsforecast.addBuiltinIncompatibilityReason();
            ret.gluonts.addBuiltinIncompatibilityReason();
            ret.pmdarima.addBuiltinIncompatibilityReason();
            ret.mxnetTimeseries.addBuiltinIncompatibilityReason();
            ret.neuralforecast.addBuiltinIncompatibilityReason();
            ret.torchTimeseries.addBuiltinIncompatibilityReason();
            ret.causal.addBuiltinIncompatibilityReason();
            ret.deepNeuralNetwork.addBuiltinIncompatibilityReason();
            ret.llmEvaluation.addBuiltinIncompatibilityReason();
            ret.agentEvaluation.addBuiltinIncompatibilityReason();
            ret.tabicl.addBuiltinIncompatibilityReason();
            ret.tabiclv2.addBuiltinIncompatibilityReason();
            ret.catboost.addBuiltinIncompatibilityReason();
            return ret;
        }

        /**
         * Half-open version range used by checkPackageSupported and the cross-package checks. A
         * null side leaves that end open, so a range with both sides null contains every version.
         */
        private static class PythonPackageVersionBounds {
            // lower bound included, upper bound excluded
            private PythonPackageVersion lower = null;
            private PythonPackageVersion upper = null;

            public PythonPackageVersionBounds(@Nullable PythonPackageVersion lower, @Nullable PythonPackageVersion upper) {
                this.lower = lower;
                this.upper = upper;
            }

            /**
             * Parses each non-null bound with fromString and leaves a null bound open.
             * getSkOptBounds and getScipyBoundsForPmdArima use this form.
             */
            public PythonPackageVersionBounds(@Nullable String lower, @Nullable String upper) {
                if (lower != null) {
                    this.lower = PythonPackageVersion.fromString(lower);
                }
                if (upper != null) {
                    this.upper = PythonPackageVersion.fromString(upper);
                }
            }

            /**
             * Non-null version to compare against
             */
            public boolean contains(PythonPackageVersion packageVersion) {
                if (packageVersion == null) {
                    throw new IllegalArgumentException("Cannot check null package version against requirements");
                }
                // Example with bounds 0.9.0 and 0.10: 0.9.1 passes, while 0.10.0 fails, because
                // its extra trailing component makes it sort above 0.10.
                return (lower == null || lower.lte(packageVersion))
                        && (upper == null || upper.gt(packageVersion));
            }

            @Override
            public String toString() {
                // Lists only the bounds that exist, joined by ', ', giving for example '>=0.9.0,
                // <0.10', '>=1.3' or '<1.3'.
                List<String> versionComparisonStrings = new ArrayList<>();
                if (lower != null) {
                    versionComparisonStrings.add(">=" + lower);
                }
                if (upper != null) {
                    versionComparisonStrings.add("<" + upper);
                }
                return StringUtils.join(versionComparisonStrings, ", ");
            }
        }

        /**
         * Does nothing when the package is absent, leaving that to the presence lists. Otherwise
         * the interpreter supplies both bounds, and a null bound leaves that side open. A package
         * listed without a version has empty components and sorts below any lower bound, so it is
         * reported as '__no_version__'. With only a lower bound of 1.1, prophet 1.0 gives
         * 'Unsupported prophet version installed: 1.0, must be >=1.1 to run prophet algorithm'.
         */
        private static void checkPackageSupported(String packageName, PythonEnvPackages env, CompatibilityInfo compatibilityInfo) {
            PythonPackageVersion packageVersion = env.getPackageVersion(packageName);
            if (packageVersion == null) {
                // Package not present: nothing to check here
                return;
            }
            PythonPackageVersion minSupportedVersion = env.pythonInterpreter.minSupportedVersion(packageName);
            PythonPackageVersion minUnsupportedVersion =  env.pythonInterpreter.minUnsupportedVersion(packageName);
            PythonPackageVersionBounds packageVersionBounds = new PythonPackageVersionBounds(minSupportedVersion, minUnsupportedVersion);
            boolean isPackageVersionSupported = packageVersionBounds.contains(packageVersion);
            if (!isPackageVersionSupported) {
                String reasonPrefix = "Unsupported " + packageName + " version installed: " + packageVersion + ", must be ";
                compatibilityInfo.addIncompatibilityReason(reasonPrefix + packageVersionBounds.toString() + " to run");
            }
        }

        /**
         * Picks the allowed scikit-optimize range from the scikit-learn version by testing the
         * thresholds from lowest up: below 0.23, below 0.24, below 1.4, then everything else. For
         * scikit-learn 1.2, which is below 1.4 only, the range is 0.9.0 up to but excluding 0.10.
         * scikitLearnVersion must be non-null.
         */
        private PythonPackageVersionBounds getSkOptBounds(PythonPackageVersion scikitLearnVersion) {
            if (scikitLearnVersion.lt(PythonPackageVersion.fromString("0.23"))) {
                return new PythonPackageVersionBounds("0.7.0", "0.10");
            } else if (scikitLearnVersion.lt(PythonPackageVersion.fromString("0.24"))) {
                return new PythonPackageVersionBounds("0.8.0", "0.10");
            } else if (scikitLearnVersion.lt(PythonPackageVersion.fromString("1.4"))) {
                return new PythonPackageVersionBounds("0.9.0", "0.10");
            } else {
                return new PythonPackageVersionBounds("0.10.0", "0.10.3");
            }
        }

        /**
         * Returns without a reason unless both packages are present, which also keeps
         * getSkOptBounds from receiving a null version. A reason reads, for example, 'scikit-learn
         * version 1.2 needs: scikit-optimize>=0.9.0, <0.10 for hyperparameters bayesian search',
         * because addIncompatibilityReason appends the display name after 'for'.
         */
        private void checkScikitOptimizeAndScikitLearnCompatibility(PythonEnvPackages env) {
            if (!env.hasPackage("scikit-learn") || !env.hasPackage("scikit-optimize")) {
                return;
            }
            PythonPackageVersion scikitLearnVersion = env.getPackageVersion("scikit-learn");
            PythonPackageVersionBounds skOptBounds = getSkOptBounds(scikitLearnVersion);
            if (!skOptBounds.contains(env.getPackageVersion("scikit-optimize"))) {
                bayesianSearch.addIncompatibilityReason(String.format("%s version %s needs: %s%s for", "scikit-learn", scikitLearnVersion.stringRepr, "scikit-optimize", skOptBounds.toString()));
            }
        }

        /**
         * Thresholds are tried in order: below 1.3 allows scipy below 1.3; up to 1.5.2 inclusive
         * needs scipy 1.3 or later; below 2.1.0 needs 1.3.2 or later; anything else needs 1.13.0
         * or later. So pmdarima 1.5.2 maps to '>=1.3' and 1.5.3 to '>=1.3.2'. A version written
         * '2.1' sorts below '2.1.0' and also gets '>=1.3.2'.
         */
        private PythonPackageVersionBounds getScipyBoundsForPmdArima(PythonPackageVersion pmdarimaVersion) {
            if (pmdarimaVersion.lt(PythonPackageVersion.fromString("1.3"))) {
                return new PythonPackageVersionBounds(null, "1.3");
            } else if (pmdarimaVersion.lte(PythonPackageVersion.fromString("1.5.2"))) {
                return new PythonPackageVersionBounds("1.3", null);
            } else if (pmdarimaVersion.lt(PythonPackageVersion.fromString("2.1.0"))) {
                return new PythonPackageVersionBounds("1.3.2", null);
            } else {
                return new PythonPackageVersionBounds("1.13.0", null);
            }
        }


        /**
         * Runs only when both packages are present. Any mismatch goes into timeseries, not into
         * the pmdarima object, and reads for example 'pmdarima version 1.5.2 needs: scipy>=1.3 for
         * time series forecasting models (CPU)'.
         */
        private void checkPmdArimaAndScipyCompatibility(PythonEnvPackages env) {
            if (!env.hasPackage("pmdarima") || !env.hasPackage("scipy")) {
                return;
            }
            PythonPackageVersion pmdarimaVersion = env.getPackageVersion("pmdarima");
            PythonPackageVersionBounds scipyBounds = getScipyBoundsForPmdArima(pmdarimaVersion);

            if (!scipyBounds.contains(env.getPackageVersion("scipy"))) {
                timeseries.addIncompatibilityReason(String.format("%s version %s needs: %s%s for", "pmdarima", pmdarimaVersion.stringRepr, "scipy", scipyBounds.toString()));
            }
        }

    }

    /**
     * Pairs the environment name with its MLflow report, which is computed once in the
     * constructor.
     */
    @UIModel
    public static class CodeEnvMLflowCompat {
        public final String envName;
        public final MLflowCompatibilityInfo compatibilityInfo;

        public CodeEnvMLflowCompat(PythonEnvPackages env) {
            this.envName = env.envName;
            this.compatibilityInfo = new MLflowCompatibilityInfo(env);
        }
    }

    /**
     * Status and reasons for running MLflow models in one environment. The status holds the
     * verdict of the last check that changed it, while reasons accumulate across checks.
     */
    @UIModel
    public static class MLflowCompatibilityInfo {

        public static final String MLFLOW_PACKAGE_NAME = "mlflow";
        public static final String MLFLOW_UNSUPPORTED_BOUNDARY = "2.0.0";

        public enum CompatibilityStatus{
            INCOMPATIBLE,
            DEPRECATED_COMPATIBLE,
            MAYBE_COMPATIBLE,
            TESTED_COMPATIBLE
        }

        /**
         * This initial value is the result when no check finds a problem.
         */
        public CompatibilityStatus compatibilityStatus = CompatibilityStatus.TESTED_COMPATIBLE;
        public List<String> reasons = new ArrayList<>();

        /**
         * Used when no environment can be examined: a single generic reason and MAYBE_COMPATIBLE.
         */
        public MLflowCompatibilityInfo() {
            reasons.add("Could not assess MLflow compatibility status of code environment");
            compatibilityStatus = CompatibilityStatus.MAYBE_COMPATIBLE;
        }

        /**
         * Non-managed modes stop after one reason, with no package or interpreter check. Every
         * other mode, including any constant not named here, runs the mlflow check first and the
         * interpreter check second. checkPythonVersion does nothing when mlflow was missing.
         */
        public MLflowCompatibilityInfo(PythonEnvPackages env) {
            switch (env.deploymentMode) {
                case DESIGN_NON_MANAGED:
                case PLUGIN_NON_MANAGED:
                case BUSINESS_APP_NON_MANAGED:
                case AUTOMATION_NON_MANAGED_PATH:
                case EXTERNAL_CONDA_NAMED:
                    reasons.add("Cannot assess MLflow compatibility status of a non-managed code environment");
                    compatibilityStatus = CompatibilityStatus.MAYBE_COMPATIBLE;
                    return;
                default:
                    checkMLflowPackage(env);
                    checkPythonVersion(env);
            }
        }

        /**
         * A missing mlflow is final: the status becomes INCOMPATIBLE and the version check is
         * skipped. A version below 2.0.0 gives DEPRECATED_COMPATIBLE; for example, 1.30 is below
         * on its first component. Even '2' counts as below '2.0.0', because missing components
         * sort first. An mlflow listed without a version has no components and is treated the same
         * way.
         */
        private void checkMLflowPackage(PythonEnvPackages env) {
            if (compatibilityStatus == CompatibilityStatus.INCOMPATIBLE) {
                return;
            }
            if (!env.hasPackage(MLFLOW_PACKAGE_NAME)) {
                reasons.add("Missing package: mlflow");
                compatibilityStatus = CompatibilityStatus.INCOMPATIBLE;
                return;
            }
            PythonPackageVersion mlflowVersion = env.getPackageVersion(MLFLOW_PACKAGE_NAME);
            if ((null != mlflowVersion) && mlflowVersion.lt(PythonPackageVersion.fromString(MLFLOW_UNSUPPORTED_BOUNDARY))) {
                reasons.add(String.format("Unsupported version of the %s package is used: %s. The minimum supported version is %s",
                                          MLFLOW_PACKAGE_NAME, mlflowVersion, MLFLOW_UNSUPPORTED_BOUNDARY));
                compatibilityStatus = CompatibilityStatus.DEPRECATED_COMPATIBLE;
            }
        }

        /**
         * A deprecated interpreter sets MAYBE_COMPATIBLE and replaces DEPRECATED_COMPATIBLE if the
         * mlflow check set it. The earlier reason stays in the list.
         */
        private void checkPythonVersion(PythonEnvPackages env) {
            if (compatibilityStatus == CompatibilityStatus.INCOMPATIBLE) {
                return;
            }
            if (env.pythonInterpreter.isDeprecated()) {
                reasons.add("Python interpreter: " + env.pythonInterpreter + " is deprecated");
                compatibilityStatus = CompatibilityStatus.MAYBE_COMPATIBLE;
            }
        }
    }

    public static class CodeEnvTestCompat {
        public final String envName;
        public final TestCompatibilityInfo compatibilityInfo;

        /**
         * Pairs the environment name with its pytest report, which is computed once in the
         * constructor.
         */
        public CodeEnvTestCompat(PythonEnvPackages env) {
            this.envName = env.envName;
            this.compatibilityInfo = new TestCompatibilityInfo(env);
        }
    }

    /**
     * Reports whether pytest can run in one environment. compatibilityStatus has no initializer,
     * so for a deployment mode not listed in the switch it stays null and reasons stay empty.
     */
    public static class TestCompatibilityInfo {
        public CompatibilityStatus compatibilityStatus;
        public enum CompatibilityStatus {
            INCOMPATIBLE,
            MAYBE_COMPATIBLE,
            COMPATIBLE
        }

        public List<String> reasons = new ArrayList<>();

        public TestCompatibilityInfo(PythonEnvPackages env) {
            switch (env.deploymentMode) {
                case DESIGN_NON_MANAGED:
                case PLUGIN_NON_MANAGED:
                case BUSINESS_APP_NON_MANAGED:
                case AUTOMATION_NON_MANAGED_PATH:
                case EXTERNAL_CONDA_NAMED:
                    reasons.add("Cannot assess Pytest compatibility status of a non-managed code environment");
                    compatibilityStatus = CompatibilityStatus.MAYBE_COMPATIBLE;
                    break;
                case DSS_INTERNAL:
                case DESIGN_MANAGED:
                case PLUGIN_MANAGED:
                case BUSINESS_APP_MANAGED:
                case AUTOMATION_VERSIONED:
                case AUTOMATION_SINGLE:
                    checkMissingPytestPackage(env);
                    checkPythonVersion(env);
                    break;
                default:
                    break;

            }
        }

        /**
         * Presence alone decides: a missing pytest gives INCOMPATIBLE and a present one gives
         * COMPATIBLE; the version is not looked at. This must run before checkPythonVersion, which
         * only lowers COMPATIBLE to MAYBE_COMPATIBLE and does nothing after INCOMPATIBLE.
         */
        private void checkMissingPytestPackage(PythonEnvPackages env) {
            if (compatibilityStatus == CompatibilityStatus.INCOMPATIBLE) {
                return;
            }
            if (!env.hasPackage("pytest")) {
                reasons.add("it does not include pytest");
                compatibilityStatus = CompatibilityStatus.INCOMPATIBLE;
            } else {
                compatibilityStatus = CompatibilityStatus.COMPATIBLE;
            }
        }

        private void checkPythonVersion(PythonEnvPackages env) {
            if (compatibilityStatus == CompatibilityStatus.INCOMPATIBLE) {
                return;
            }
            if (env.pythonInterpreter.isDeprecated()) {
                reasons.add("the python interpreter: " + env.pythonInterpreter + " is deprecated");
                compatibilityStatus = CompatibilityStatus.MAYBE_COMPATIBLE;
            }
        }
    }


    /**
     * Looks for each package string as a raw substring of the requirements text, so
     * 'tensorflow[and-cuda]' must appear in exactly that form. Any occurrence of 'whl/cpu'
     * anywhere in the text disables the update. The update runs at most once, on the first
     * matching entry, and the return value tells whether it ran. For 'skorch' on one line and a
     * CPU wheel index on another, the result is false and envVars is untouched.
     */
    public static boolean updateEnvWithPipInstalledCUDAIfNeeded(Map<String, String> envVars, StandardPythonInterpreter pythonInterpreter, String specRequirements, String rootDir) {
        List<String> packages = List.of("tensorflow[and-cuda]", "skorch", "gluonts[torch]");
        for (String pkg : packages) {
            if (specRequirements.contains(pkg) && !specRequirements.contains("whl/cpu")) {
                updateEnvWithPipInstalledCUDA(envVars, pythonInterpreter, rootDir);
                return true;
            }
        }
        return false;
    }


    /**
     * Prepends pip-installed NVIDIA paths to PATH and LD_LIBRARY_PATH, and the XLA CUDA data
     * directory to XLA_FLAGS, changing envVars in place. With root R and interpreter command
     * string P, the base directory is R/lib/P/site-packages/nvidia/. If the first
     * getPythonCommandString call throws IllegalArgumentException, an error is logged and envVars
     * is left as it was.
     */
    public static void updateEnvWithPipInstalledCUDA(Map<String, String> envVars, StandardPythonInterpreter pythonInterpreter, String rootDir) {
        String cudaInstallDir;
        try {
            cudaInstallDir = rootDir + "/lib/" + pythonInterpreter.getPythonCommandString() + "/site-packages/nvidia/";
        } catch (IllegalArgumentException e) {
            logger.error("Unable to set CUDA environment variables with a custom interpreter.");
            return;
        }
        logger.info("Updating environment variables to include pip-installed CUDA libraries at "  + cudaInstallDir);
        // Paths to the pip-installed CUDA components, prepended to PATH and LD_LIBRARY_PATH
        StringBuilder bins = new StringBuilder();
        // Each entry already ends with ':', so the existing value is joined directly after the
        // last one. PATH gets only the cuda_nvcc bin directory.
        for (String component : List.of("cuda_nvcc")) {
            bins.append(cudaInstallDir).append(component).append("/bin").append(":");
        }
        StringBuilder libs = new StringBuilder();
        for (String component: List.of("cublas", "cuda_cupti", "cuda_nvcc", "cuda_nvrtc", "cuda_runtime", "cudnn", "cufft", "cufile", "curand", "cusolver", "cusparse", "cusparselt", "nccl", "nvjitlink", "nvshmem")) {
            libs.append(cudaInstallDir).append(component).append("/lib").append(":");
        }
        // cusparselt is also looked up outside of the nvidia directory
        libs.append(rootDir).append("/lib/").append(pythonInterpreter.getPythonCommandString()).append("/site-packages/cusparselt/lib:");
        // Points XLA to the CUDA data directory for JIT compilation of cuda kernels
        String xlaFlags = "--xla_gpu_cuda_data_dir=" + cudaInstallDir + "cuda_nvcc";
        // When a variable is absent from the map, the literal text '$PATH' (and likewise for the
        // others) stands in as the old value and stays unexpanded in the map. XLA_FLAGS joins with
        // a space because it holds flags, not a path list. Calling this twice prepends the same
        // entries a second time.
        envVars.put("PATH", bins  + envVars.getOrDefault("PATH", "$PATH"));
        envVars.put("LD_LIBRARY_PATH", libs + envVars.getOrDefault("LD_LIBRARY_PATH", "$LD_LIBRARY_PATH"));
        envVars.put("XLA_FLAGS", xlaFlags + " " + envVars.getOrDefault("XLA_FLAGS", "$XLA_FLAGS"));
    }


    /**
     * Declared after the other static fields. None of their initializers log, so this textual
     * order has no effect on class initialization.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.code.envs.python.utils");
}
