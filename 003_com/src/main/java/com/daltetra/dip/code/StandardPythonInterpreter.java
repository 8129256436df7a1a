/*
 * Maps each known Python interpreter version (major, minor) to pinned pip requirement strings for
 * many packages, choosing by version comparisons and, for some packages, by operating system or by
 * the Linux glibc version. Requirement strings reach callers directly, through updateRequirement
 * (which rewrites six package names), or through getRequirement, whose result is parsed with
 * regexes into lower and upper bounds as PythonPackageVersion. Static helpers pick an interpreter
 * by preference order, list accepted interpreters, map constants to version strings and look one
 * up by version. CUSTOM compares as 3.11 but refuses version and command queries. All instance
 * state is final, and OS checks are made at call time.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.PythonPackageVersion;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.OperatingSystemInformation;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Describes the standard python interpreters that we know and support.
 */
public enum StandardPythonInterpreter {
    /**
     * Arguments are major, minor and preferenceOrder; every preferenceOrder value is distinct, so
     * the preference helpers never see two different constants tie.
     */
    PYTHON27(2, 7, 8),
    PYTHON34(3, 4, 9),
    PYTHON35(3, 5, 10),
    PYTHON36(3, 6, 6),
    PYTHON37(3, 7, 5),
    PYTHON38(3, 8, 4),
    PYTHON39(3, 9, 2),
    PYTHON310(3, 10, 3),
    PYTHON311(3, 11, 1),
    PYTHON312(3, 12, 7),
    PYTHON313(3, 13, 11),
    PYTHON314(3, 14, 12),
    /**
     * CUSTOM carries 3.11, so every comparison method treats it like PYTHON311, while getMajor,
     * getMinor, getPythonCommandString and getPythonVersion throw for it.
     */
    CUSTOM(3, 11, 13);

    private final int major;
    private final int minor;
    /**
     * Lower values are preferred by getPreferredInIntersectionOrNull and getPreferredOrNull;
     * PYTHON311 (1) wins over PYTHON39 (2) and PYTHON310 (3).
     */
    @VisibleForTesting
    final int preferenceOrder;

    private StandardPythonInterpreter(int major, int minor, int preferenceOrder) {
        this.major = major;
        this.minor = minor;
        this.preferenceOrder = preferenceOrder;
    }

    /**
     * Compares major first, then minor only when majors are equal, so PYTHON27 <= PYTHON34 because
     * 2 < 3, regardless of minor.
     */
    public boolean isVersionLowerOrEqual(StandardPythonInterpreter otherInterpreter) {
        return major < otherInterpreter.major || (major == otherInterpreter.major && minor <= otherInterpreter.minor);
    }

    public boolean isVersionGreaterOrEqual(StandardPythonInterpreter otherInterpreter) {
        return major > otherInterpreter.major || (major == otherInterpreter.major && minor >= otherInterpreter.minor);
    }

    public boolean isInRange(
        StandardPythonInterpreter minBoundaryInclusive,
        StandardPythonInterpreter maxBoundaryExclusive) {
        // Half-open range: PYTHON310 is in [PYTHON39, PYTHON312), but PYTHON312 is not, because it
        // is greater or equal to the exclusive bound.
        return this.isVersionGreaterOrEqual(minBoundaryInclusive) && !this.isVersionGreaterOrEqual(maxBoundaryExclusive);
    }

    /**
     * Update the specified python packages based on current os and interpreter.
     * This will ensure things like installing the right tensorflow version.
     * @param currentlyInstalledPackage the name and current version requirement of the python package.
     * @return an updated version requirement that might works better based on internal logic.
     */
    public String updateRequirement(String currentlyInstalledPackage) {
        if(currentlyInstalledPackage == null) {
            return "";
        }
        // Takes the text before the first of ~ < = >, so "tensorflow>=2.0" gives "tensorflow"; the
        // match is case-sensitive and a name with extras such as "tensorflow[and-cuda]" falls to
        // the default branch unchanged.
        String installedPackageName = StringUtils.trim(currentlyInstalledPackage.split("[~<=>]")[0]);
        switch(installedPackageName) {
            case "catboost":
                // An empty Optional (interpreter 3.8 or lower) becomes an empty string, so the
                // caller gets no catboost requirement at all.
                return catboostRequirement().orElse("");
            case "h5py":
                return h5pyRequirement();
            case "lightgbm":
                return lightGbmRequirement();
            case "pillow":
                return pillowRequirement();
            case "statsmodels":
                return statsmodelsRequirement();
            case "tensorflow":
                return tensorflowRequirement();
            default:
                return currentlyInstalledPackage; //keep package untouched
        }
    }

    /**
     * Provides the smallest version of a package supported for this interpreter as linked with the interpreter. Will
     * parse the package's version string to retrieve it.
     * @param packageName the name of the package to check
     * @return the minimal supported version, or null if none is known.
     */
    public PythonPackageVersion minSupportedVersion(String packageName) {
        // Returns null when the package is not known to getRequirement or its requirement has no
        // ">=" or "==" bound.
        return minSupportedVersionFromRequirement(getRequirement(packageName));
    }

    /**
     * Provides the lowest version of a package that is unsupported for this interpreter, as linked with the interpreter.
     * Will parse the package's version string to retrieve it.
     * This could be the lowest version above the max supported version, or the version just above the excluded version if
     * using an "excluded" version.
     * @param packageName the name of the package to check
     * @return the minimum unsupported version, or null if none is known
     */
    public PythonPackageVersion minUnsupportedVersion(String packageName) {
        return minUnsupportedVersionFromRequirement(getRequirement(packageName));
    }

    /**
     * Returns null for unknown names; Optional-returning requirements are turned into null here,
     * unlike updateRequirement which turns them into "". Note that "torch" resolves through
     * skorchTorchRequirement and "tdigest" may yield a fastdigest requirement.
     */
    private String getRequirement(String packageName) {
        String packageRequirement;
        switch (packageName) {
            case "catboost": packageRequirement = catboostRequirement().orElse(null); break;
            case "cloudpickle": packageRequirement = cloudpickleRequirement(); break;
            case "econml": packageRequirement = econmlRequirement(); break;
            case "flask": packageRequirement = flaskRequirement(); break;
            case "gluonts": packageRequirement = gluontsRequirement(); break;
            case "h5py": packageRequirement = h5pyRequirement(); break;
            case "itsdangerous": packageRequirement = itsdangerousRequirement(); break;
            case "Jinja2": packageRequirement = jinja2Requirement(); break;
            case "lightgbm": packageRequirement = lightGbmRequirement(); break;
            case "MarkupSafe": packageRequirement = markupSafeRequirement(); break;
            case "mxnet": packageRequirement = mxnetRequirement(); break;
            case "neuralforecast": packageRequirement = neuralForecastRequirement().orElse(null); break;
            case "pillow": packageRequirement = pillowRequirement(); break;
            case "pmdarima": packageRequirement = pmdarimaRequirement(); break;
            case "prophet": packageRequirement = prophetRequirement; break;
            case "sentence-transformers": packageRequirement = sentenceTransformersRequirement(); break;
            case "skorch": packageRequirement = skorchRequirement(); break;
            case "scipy": packageRequirement = scipyRequirement(); break;
            case "statsmodels": packageRequirement = statsmodelsRequirement(); break;
            case "statsforecast": packageRequirement = statsforecastRequirement().orElse(null); break;
            case "tabicl" : packageRequirement = tabiclRequirement().orElse(null); break;
            case "scikit-learn": packageRequirement = scikitLearnRequirement(); break;
            case "scikit-optimize": packageRequirement = scikitOptRequirement(); break;
            case "tdigest": packageRequirement = tdigestRequirement(); break;
            case "tensorflow": packageRequirement = tensorflowRequirement(); break;
            case "timm": packageRequirement = timmRequirement; break;
            case "torch": packageRequirement = skorchTorchRequirement(); break;
            case "Werkzeug": packageRequirement = werkzeugRequirement(); break;
            case "xgboost": packageRequirement = xgboostRequirement(); break;
            default: packageRequirement = null;
        }
        return packageRequirement;
    }

    /**
     * Provides the smallest version of a package supported for this interpreter as defined in the requirement.
     * i.e., for 'pkg>=1.1,<3.0', the lowest supported version will be 1.1
     * @param packageRequirement the pip style requirement string. Needs to define a geq or eq statement with a valid
     *                           python package version statement to return a value.
     * @return the minimal supported version, or null if none is defined
     */
    private PythonPackageVersion minSupportedVersionFromRequirement(String packageRequirement) {
        // Null arrives from getRequirement for unknown packages or empty Optionals.
        if(packageRequirement == null) {
            return null;
        }
        //pattern matching a pip style version string
        String repeatedChars = "[A-Za-z0-9][A-Za-z0-9_.*+!-]*";
        // The capture stops at the first character outside the class, such as a comma or space:
        // "h5py>=3.7,<3.14" yields "3.7". A ">=" bound is looked for before "==".
        Matcher packageVersionMatcher = Pattern.compile(String.format(">=\\s*(%s)", repeatedChars)).matcher(packageRequirement);
        if(packageVersionMatcher.find()) {
            return PythonPackageVersion.fromString(packageVersionMatcher.group(1));
        }
        // Reached only without a ">=" bound: "xgboost==0.82" yields "0.82"; a requirement with
        // only an upper bound such as "Werkzeug<3.2" yields null.
        packageVersionMatcher = Pattern.compile(String.format("==\\s*(%s)", repeatedChars)).matcher(packageRequirement);
        if(packageVersionMatcher.find()) {
            return PythonPackageVersion.fromString(packageVersionMatcher.group(1));
        }
        return null;
    }

    /**
     * Provides the lowest version not supported as defined in the requirement.
     * i.e. for 'pkg>=1.1,<3.0', the lowest unsupported version will be 3.0. For an eq statement, the next minor version is
     * outputted as the first unsupported version. For instance, for 'pkg==1.1', the lowest non-supported version will be 1.2 .
     * @param packageRequirement the pip style requirement string. Needs to define a lt or eq statement with a valid
     *                           python package version statement to return a value.
     * @return the lowest unsupported version as provided in the requirement, or null if no unsupported version can be
     * derived from the requirement.
     */
    private PythonPackageVersion minUnsupportedVersionFromRequirement(String packageRequirement) {
        if(packageRequirement == null) {
            return null;
        }
        String repeatedChars = "[A-Za-z0-9][A-Za-z0-9_.*+!-]*";
        // The version must start right after "<" and optional spaces, so "h5py>=3.7,<3.14" yields
        // "3.14", while a "<=" bound does not match because "=" cannot start the captured version.
        Matcher packageVersionMatcher = Pattern.compile(String.format("<\\s*(%s)", repeatedChars)).matcher(packageRequirement);
        if(packageVersionMatcher.find()) {
            return PythonPackageVersion.fromString(packageVersionMatcher.group(1));
        }
        //handle no upper bound specified (e.g. geq, or eq statement)
        packageVersionMatcher = Pattern.compile(String.format("==\\s*(%s)", repeatedChars)).matcher(packageRequirement);
        if(packageVersionMatcher.find()) {
            return nextNonBugfixVersion(PythonPackageVersion.fromString(packageVersionMatcher.group(1)));
        }
        return null;
    }

    /**
     * Returns the next non-bugfix version when given a python package version string.
     * @param version the python package version to increment
     * @return the next non-bugfix version (for instance, 1.2 to 1.3, or 1.3.7 to 1.4), or null
     */
    private PythonPackageVersion nextNonBugfixVersion(PythonPackageVersion version) {
        // Needs a numeric second component: components [1, 3, 7] become "1.4"; the third and later
        // components are dropped.
        if (version.components.size() >= 2 && StringUtils.isNumeric(version.components.get(1))) {
            //increment second token as numeric before joining it as string
            return PythonPackageVersion.fromString(String.format(
                    "%s.%s",
                    version.components.get(0),
                    Integer.valueOf(version.components.get(1))+1
            ));
        } else if(version.components.size() == 1 && StringUtils.isNumeric(version.components.get(0))) {
            // A single numeric component is incremented as a whole: "2" becomes "3".
            return PythonPackageVersion.fromString(String.valueOf(
                    Integer.valueOf(version.components.get(0)) + 1
            ));
        }
        // Reached when the relevant component is not purely numeric, so callers of
        // minUnsupportedVersion can get null even for an exact pin.
        return null;
    }

    public String h5pyRequirement() {
        // 2.7 gets 2.10.0, 3.9 through 3.13 get a range, and every other constant, including
        // CUSTOM, falls to the default pin.
        switch (this) {
            case PYTHON27: return "h5py==2.10.0";
            case PYTHON39:
            case PYTHON310:
            case PYTHON311:
            case PYTHON312:
            case PYTHON313: return "h5py>=3.7,<3.14";
            default: return "h5py==3.1.0";
        }
    }

    public String lightGbmRequirement() {
        // 2.7 is tested first because the following comparison alone would send it to the 3.x
        // branch below; 3.4 to 3.6 get 3.2.x and 3.7 or later, including CUSTOM, get 4.6.x.
        if (this == PYTHON27) {
            return "lightgbm>=3.0,<3.1";
        }

        if (isVersionGreaterOrEqual(PYTHON37)) return "lightgbm>=4.6,<4.7";
        return "lightgbm>=3.2,<3.3";
    }

    public Optional<String> neuralForecastRequirement() {
        switch (this) {
            case PYTHON27:
            case PYTHON34:
            case PYTHON35:
            case PYTHON36:
            case PYTHON37:
            // No neuralforecast requirement is offered for 3.8 or lower; updateRequirement does
            // not handle this package.
            case PYTHON38: return Optional.empty();
            default: return Optional.of("neuralforecast>=3.0.0,<3.2.2");
        }
    }

    /**
     * The tensorflow requirement is always first, followed by companion pins; e.g. PYTHON39 on
     * macOS gives tensorflow, tensorflow-metal<1.3 and setuptools<82.0.0, while PYTHON310 on Linux
     * gives tensorflow[and-cuda] and tensorboard<2.22.
     */
    public List<String> tensorflowSupportRequirements() {
        List<String> tensorflowRequirements = new ArrayList<>();
        tensorflowRequirements.add(tensorflowRequirement());
        if (this == PYTHON27) {
            tensorflowRequirements.add("keras==2.3.1");
            tensorflowRequirements.add("grpcio==1.20.1");
            tensorflowRequirements.add("protobuf==3.17");

        }
        // tensorflow-metal is added only on macOS for 3.9 through 3.12, which includes CUSTOM
        // since it compares as 3.11.
        if(DKUtils.isOsMacOS() && this.isVersionGreaterOrEqual(PYTHON39) && this.isVersionLowerOrEqual(PYTHON312)) {
            tensorflowRequirements.add("tensorflow-metal<1.3");
        }
        // These three checks are independent, so PYTHON27 collects both google-auth and setuptools
        // caps in addition to its own three pins.
        if (isVersionLowerOrEqual(PYTHON38)) tensorflowRequirements.add("google-auth<2.46");
        if (isVersionLowerOrEqual(PYTHON39)) tensorflowRequirements.add("setuptools<82.0.0");
        if (isVersionGreaterOrEqual(PYTHON310)) tensorflowRequirements.add("tensorboard<2.22");

        return tensorflowRequirements;
    }

    public String gluontsRequirement() {
        // The extra is inserted before the version bounds: PYTHON38 gives
        // "gluonts[torch]>=0.8.1,<0.14", PYTHON36 gives "gluonts>=0.8.1,<0.14", and 3.9 or later
        // raise the cap to 0.17.
        String torchAddition = isVersionGreaterOrEqual(PYTHON37) ? "[torch]"  : "";
        if(isVersionGreaterOrEqual(PYTHON39)) return "gluonts" + torchAddition + ">=0.8.1,<0.17";
        return "gluonts" + torchAddition + ">=0.8.1,<0.14";
    }

    public String pmdarimaRequirement() {
        switch (this) {
            case PYTHON27:
            case PYTHON34:
            case PYTHON35: return "pmdarima==1.2.1";
            case PYTHON39:
            case PYTHON36:
            case PYTHON37:
            case PYTHON38: return "pmdarima>=1.2.1,<2.1";
            // Covers 3.10 and later plus CUSTOM, raising the lower bound to 1.8.5.
            default: return "pmdarima>=1.8.5,<2.2";
        }
    }

    /**
     * An instance field with the same value for every constant; getRequirement reads it directly.
     */
    public final String prophetRequirement = "prophet>=1.2.1,<1.4";

    public final String scikitOptRequirement() {
        switch (this) {
            case PYTHON27:
            case PYTHON34:
            case PYTHON35:  return "scikit-optimize>=0.7,<0.9";
            case PYTHON36:
            case PYTHON37: return "scikit-optimize>=0.7,<0.10";
            default:       return "scikit-optimize>=0.7,<=0.10.2";
        }
    }

    public final String econmlRequirement() {
        return "econml>=0.13,<0.18";
    }

    public final String timmRequirement = "timm>=0.9,<0.10";

    /**
     * Carries the same extra-index option that cpuTorchWithLinkRequirement writes inline as a
     * literal.
     */
    public final String cpuTorchLinkRequirement = "--extra-index-url https://download.pytorch.org/whl/cpu";

    /**
     * Used only by statsforecastWheelsAvailable to log when statsforecast is left out.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.code.standardPythonInterpreter");

    public final String tdigestRequirement() {
        // Checked from newest to oldest: 3.10+ gets fastdigest <0.9, 3.7 to 3.9 get fastdigest
        // <0.8.4, older versions keep tdigest, so the package name itself changes with the
        // interpreter.
        if (isVersionGreaterOrEqual(PYTHON310)) {
            return "fastdigest>=0.8,<0.9";
        } else if (isVersionGreaterOrEqual(PYTHON37)) {
            return "fastdigest>=0.8,<0.8.4";
        }
        return "tdigest>=0.5,<0.6";
    }

    public final String flaskRequirement() {
        if(isVersionGreaterOrEqual(PYTHON39)) {
            return "flask>=3.1.3,<3.2";
        }
        else if (isVersionGreaterOrEqual(PYTHON37)) {
            return "flask>=1.0,<2.3";
        } else  {
            return "flask>=1.0,<1.1";
        }
    }

    public final String werkzeugRequirement() {
        if(isVersionGreaterOrEqual(PYTHON39)) {
            return "Werkzeug>=3.1.6,<3.2";
        } else {
            // Only an upper bound is given for older interpreters, so
            // minSupportedVersion("Werkzeug") is null there while minUnsupportedVersion gives 3.2.
            return "Werkzeug<3.2";
        }
    }

    public final String itsdangerousRequirement() {
        if(isVersionGreaterOrEqual(PYTHON39)) {
            // Neither branch has a lower bound, so minSupportedVersion("itsdangerous") is always
            // null.
            return "itsdangerous<2.3.0";
        } else {
            return "itsdangerous<2.1.0";
        }
    }

    public final String jinja2Requirement() {
        if(isVersionGreaterOrEqual(PYTHON37)) {
            return "Jinja2>=2.11,<3.2";
        } else {
            return "Jinja2>=2.11,<2.12";
        }
    }

    public final String skorchRequirement() {
        if(isVersionGreaterOrEqual(PYTHON39)) {
            return "skorch>=1.2,<1.3";
        } else {
            return "skorch>=0.11.0,<0.12.0";
        }
    }

    public final String sentenceTransformersRequirement() {
        // Negated test: interpreters below 3.8 get 2.2.x, 3.8 and later get 2.3.x.
        if(!isVersionGreaterOrEqual(PYTHON38)) {
            return "sentence-transformers>=2.2,<2.3";
        } else {
            return "sentence-transformers>=2.3,<2.4";
        }
    }

    public final String cloudpickleRequirement() {
        // CUSTOM compares as 3.11 and so gets cloudpickle 3.x.
        return isVersionGreaterOrEqual(PYTHON311)
                ? "cloudpickle>=3,<4"
                : "cloudpickle>=1.3,<1.6";
    }

    public final String markupSafeRequirement() {
        if (isVersionGreaterOrEqual(PYTHON39)) {
            return "MarkupSafe<3.1.0";
        } else if (isVersionGreaterOrEqual(PYTHON37)) {
            return "MarkupSafe<2.2.0";
        }
        return "MarkupSafe<2.1.0";
    }

    public String xgboostRequirement() {
        switch (this) {
            case PYTHON27:
            case PYTHON34:
            case PYTHON35: return "xgboost==0.82";
            case PYTHON39:
            case PYTHON38: return "xgboost>=2.1,<2.2";
            case PYTHON36: return "xgboost>=1.3.3,<2";
            case PYTHON37: return "xgboost>=1.5.1,<2";
            // Covers 3.10 and later plus CUSTOM.
            default:       return "xgboost>=3.2,<3.3";
        }
    }

    public Optional<String> catboostRequirement() {
        // Interpreters up to 3.8 get an empty Optional; every later one gets the same range.
        if (isVersionLowerOrEqual(PYTHON38)) return Optional.empty();
        switch (this) {
            default:         return Optional.of("catboost>=1.2,<1.3");
        }
    }

    public String scipyRequirement() {
        switch (this) {
            case PYTHON39: return "scipy>=1.13,<1.14";
            case PYTHON310: return "scipy>=1.15,<1.16";
            case PYTHON311:
            case PYTHON312:
            case PYTHON313: return "scipy>=1.15,<1.17";
            case PYTHON36:
            case PYTHON37: return "scipy>=1.5,<1.6";
            case PYTHON38: return "scipy>=1.5,<1.11";
            default:        return "scipy>=1.2,<1.3";
        }
    }

    public String mxnetRequirement() {
        // The appended text follows two spaces and "#", which pip's requirements-file format reads
        // as a comment; the parsers above still find the version bound before it.
        final String deprecatedMessage = "  # Mxnet is deprecated. It will be retired in the next major DSS version.";
        // Windows is checked first, so the 1.2.0 pin applies on Windows for every interpreter.
        if(DKUtils.isOsWindows()) {
            return "mxnet==1.2.0" + deprecatedMessage;
        }
        if(this == PYTHON36 && DKUtils.isOsMacOS()) return "mxnet==1.7.0.post2" + deprecatedMessage;
        if (isVersionGreaterOrEqual(PYTHON310) && DKUtils.isOsMacOS()) return "mxnet==1.9.1" + deprecatedMessage;

        return "mxnet>=1.8.0.post0,<1.10" + deprecatedMessage;
    }

    public String numpy1Requirement() {
        // The assertion runs only when Java assertions are enabled; otherwise the same cap is
        // returned for any interpreter.
        assert !isVersionGreaterOrEqual(PYTHON313);
        return "numpy<1.27";
    }

    public String tokenizersRequirement() {
        return switch (this) {
            case PYTHON312, PYTHON313 -> "tokenizers==0.20.2";
            case PYTHON36 -> "tokenizers==0.10.3";
            default -> "tokenizers==0.13.2";
        };
    }

    public String torchRequirement() {
        // 3.10 and later, including CUSTOM, get <2.10; 3.9 gets <2.8; anything older gets a 1.9.1
        // pin, with the +cpu local version outside macOS.
        String torchVersion = "torch>=2,<2.10";
        if (isVersionGreaterOrEqual(PYTHON310)) return torchVersion;

        torchVersion = "torch>=2,<2.8";
        if (isVersionGreaterOrEqual(PYTHON39)) return torchVersion;

        if (DKUtils.isOsMacOS()) {
            return "torch==1.9.1";
        } else {
            return "torch==1.9.1+cpu";
        }
    }

    public String skorchTorchRequirement() {
        String version = "torch>=2,<2.9";

        // macOS delegates to torchRequirement; elsewhere 3.10+ get <2.10 and every older
        // interpreter, even 3.6, gets the default range torch>=2,<2.9.
        if (DKUtils.isOsMacOS()) {
            return torchRequirement();
        } else if (isVersionGreaterOrEqual(PYTHON310)) {
            return "torch>=2,<2.10";
        } else return version;
    }

    public String pydanticRequirement() {
        if (isVersionGreaterOrEqual(PYTHON39)) {
            return "pydantic==2.9.2";
        } else {
            return "pydantic<2";
        }
    }

    public String langchainRequirement() {
        if(isVersionGreaterOrEqual(PYTHON39)) {
            return "langchain==0.3.27";
        }
        return "langchain==0.2.15";
    }

    /**
     * Returns two pip arguments in order: the torch requirement and the extra index option that
     * points pip at the PyTorch CPU wheels; PYTHON27 gets an empty list. Arrays.asList is
     * fixed-size, so callers cannot add to it.
     */
    public Collection<String> cpuTorchWithLinkRequirement() {
        if (this.equals(PYTHON27)) {
            return Collections.emptyList();
        }

        return Arrays.asList(
            torchRequirement(), "--extra-index-url https://download.pytorch.org/whl/cpu");

    }

    public String scikitLearnRequirement() {
        // A switch expression; the default arm is reached only by constants not listed, PYTHON314
        // and CUSTOM.
        return switch (this) {
            case PYTHON39, PYTHON310 -> "scikit-learn>=1.0,<1.7";
            case PYTHON311, PYTHON312, PYTHON313 -> "scikit-learn>=1.6,<1.9";
            case PYTHON27, PYTHON34, PYTHON35 -> "scikit-learn>=0.20,<0.21";
            case PYTHON36 -> "scikit-learn>=0.20,<1.0";
            case PYTHON37 -> "scikit-learn>=1.0,<1.1";
            case PYTHON38 -> "scikit-learn>=1.0,<1.4";
            default ->        "scikit-learn>=0.20,<1.1";
        };
    }

    public String pillowRequirement() {
        switch (this) {
            case PYTHON27:
            case PYTHON34:
            case PYTHON35: return "pillow==6.2.2";
            case PYTHON39:
            case PYTHON38: return "pillow>=10.3,<11";
            case PYTHON36: return "pillow==8.4.0";
            case PYTHON37: return "pillow>=9,<10";
            // Covers 3.10 and later plus CUSTOM, with the widest upper bound.
            default:       return "pillow>=10.3,<13";
        }
    }

    public String statsmodelsRequirement() {
        switch (this) {
            case PYTHON27:
            case PYTHON34:
            case PYTHON35: return "statsmodels>=0.10,<0.11";
            case PYTHON312:
            case PYTHON313: return "statsmodels>=0.14,<0.15";
            default:       return "statsmodels>=0.12.2,<0.15";
        }
    }

    public Optional<String> statsforecastRequirement() {
        switch(this) {
            case PYTHON27:
            case PYTHON34:
            case PYTHON35:
            case PYTHON36:
            case PYTHON37:
            case PYTHON38:
                return Optional.empty();
            case PYTHON39:
            case PYTHON310:
            case PYTHON311:
            case PYTHON312: {
                // When wheels look unavailable the line is prefixed with "# ", so it stays in the
                // output as a commented-out requirement instead of being dropped.
                String p39top312PackageAndVersion = "statsforecast>=2.0.0,<2.0.3";
                if(!statsforecastWheelsAvailable()) {
                    return Optional.of("# " + p39top312PackageAndVersion + " -- not available on this system (requires system glibc >= 2.27)");
                }
                return Optional.of(p39top312PackageAndVersion);
            }
            default: {
                String p313AndUpPackageAndVersion = "statsforecast>=2.0.3,<2.1";
                if(!statsforecastWheelsAvailable()) {
                    return Optional.of("# " + p313AndUpPackageAndVersion + " -- not available on this system (requires system glibc >= 2.27)");
                }
                return Optional.of(p313AndUpPackageAndVersion);
            }
        }
    }

    public Optional<String> tabiclRequirement() {
        if (isVersionGreaterOrEqual(PYTHON310)) return Optional.of("tabicl>=2.0.0,<2.3");
        return Optional.empty();
    }

    /**
     * Checks if statsforecast wheels are available for the current system.
     * The statsforecast package requires glibc >= 2.27 on Linux.
     * @return true if wheels should be available, false if they might not be
     */
    private static boolean statsforecastWheelsAvailable() {
        // Every failure path answers true: non-Linux systems, an unknown glibc version, and any
        // exception, for example when the OperatingSystemInformation bean cannot be obtained.
        // Nothing is cached, so the bean lookup happens on each statsforecastRequirement call for
        // 3.9 and later.
        try {
            OperatingSystemInformation osInfo = SpringUtils.getBean(OperatingSystemInformation.class);
            if (!osInfo.isLinux()) {
                return true;
            }
            String glibcVersion = osInfo.getGlibcVersion();
            if (glibcVersion == null) {
                // Can't determine glibc version, assume it's OK
                return true;
            }
            // Only this branch can answer false, and it logs the detected version before doing so.
            boolean available = osInfo.isGlibcVersionAtLeast("2.27");
            if (!available) {
                logger.infoV("statsforecast wheels not available: system glibc version %s is less than required 2.27, excluding statsforecast from preset", glibcVersion);
            }
            return available;
        } catch (Exception e) {
            // If we can't check, assume wheels are available
            return true;
        }
    }

    public String tensorflowRequirement() {
        switch (this) {
            case PYTHON27:
                return "tensorflow>=1.15,<2.0";
            // macOS drops the and-cuda extra; 3.9 is capped at <2.21 while the default branch
            // allows <2.22.
            case PYTHON39: {
                String pkgName = "tensorflow[and-cuda]";
                if(DKUtils.isOsMacOS()) {
                    pkgName = "tensorflow";
                }
                return pkgName + ">=2.11,<2.21";
            }
            case PYTHON34:
            case PYTHON35:
            case PYTHON36:
                return "tensorflow>=2.6.2,<3.0";
            // CUSTOM is listed explicitly here, so it gets the 3.7/3.8 range rather than the
            // default branch other 3.11-compatible checks would suggest.
            case CUSTOM:
            case PYTHON37:
            case PYTHON38: return "tensorflow>=2.8.0,<2.11";
            // Covers 3.10 through 3.14.
            default: {
                String pkgName = "tensorflow[and-cuda]";
                if (DKUtils.isOsMacOS()) {
                    pkgName = "tensorflow";
                }
                return pkgName + ">=2.11,<2.22";
            }
        }
    }

    /**
     * @return The pyaml package to install, if any.
     */
    public Optional<String> pyamlPackage() {
        // Only 2.7, 3.4 and 3.5 get a pyaml pin; all others get an empty Optional.
        switch (this) {
            case PYTHON27:
            case PYTHON34:
            case PYTHON35:
                return Optional.of("pyaml==21.10.1");

            default:
                return Optional.empty();
        }
    }

    public boolean isDeprecated() {
        // Exactly the constants below 3.9 are deprecated; CUSTOM is not.
        switch (this) {
            case PYTHON27:
            case PYTHON34:
            case PYTHON35:
            case PYTHON36:
            case PYTHON37:
            case PYTHON38:
                return true;
            default:
                return false;
        }
    }

    public int getMajor() {
        // The stored 3.11 of CUSTOM is still used by the comparison methods; only this accessor
        // refuses it.
        if (this == CUSTOM) {
            throw new IllegalArgumentException("Cannot get version of CUSTOM interpreter");
        }
        return major;
    }

    public int getMinor() {
        if (this == CUSTOM) {
            throw new IllegalArgumentException("Cannot get version of CUSTOM interpreter");
        }
        return minor;
    }

    public String getPythonCommandString() {
        if (this == CUSTOM) {
            throw new IllegalArgumentException("Unknown python command for CUSTOM interpreter");
        }
        // The concatenated text is used as the format string with no arguments, giving e.g.
        // "python3.11" for PYTHON311; getMajor and getMinor cannot throw here since CUSTOM was
        // rejected above.
        return String.format("python"+getMajor()+"."+getMinor());
    }

    public static Collection<StandardPythonInterpreter> getAcceptedPythonInterpreters() {
        // Keeps the nine constants from PYTHON36 to PYTHON314 in declaration order; Stream.toList
        // returns an unmodifiable list.
        return Arrays.stream(StandardPythonInterpreter.values())
            .filter(pythonInterpreter -> pythonInterpreter != StandardPythonInterpreter.CUSTOM
                && pythonInterpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON36)
            ).toList();
    }

    public static String getPythonVersion(StandardPythonInterpreter standardInterpreter) {
        String pythonVersion = null;
        // Switching on a null argument throws NullPointerException before any case is tested.
        switch (standardInterpreter) {
        case PYTHON27:
            pythonVersion = "2.7";
            break;
        case PYTHON39:
            pythonVersion = "3.9";
            break;
        case PYTHON310:
            pythonVersion = "3.10";
            break;
        case PYTHON311:
            pythonVersion = "3.11";
            break;
        case PYTHON312:
            pythonVersion = "3.12";
            break;
        case PYTHON313:
            pythonVersion = "3.13";
            break;
        case PYTHON34:
            pythonVersion = "3.4";
            break;
        case PYTHON35:
            pythonVersion = "3.5";
            break;
        case PYTHON36:
            pythonVersion = "3.6";
            break;
        case PYTHON37:
            pythonVersion = "3.7";
            break;
        case PYTHON38:
            pythonVersion = "3.8";
            break;
        case PYTHON314:
            pythonVersion = "3.14";
            break;
        case CUSTOM:
            throw new IllegalArgumentException("Can't use custom Python interpreter");
        // Reached only by a constant not listed above; all thirteen current constants have their
        // own case.
        default:
            throw new IllegalArgumentException("Unsupported interpreter: " + standardInterpreter);
        }

        return pythonVersion;
    }

    /**
     * From two lists of interpreters, returns the interpreter present in both lists that has the best
     * (lowest) preference order.
     *
     * @param interpreters List of interpreters.
     * @param otherInterpreters List of interpreters.
     * @return the preferred interpreter in the intersection of the lists. Null if there is none.
     */
    public static StandardPythonInterpreter getPreferredInIntersectionOrNull(@Nullable List<StandardPythonInterpreter> interpreters, @Nullable List<StandardPythonInterpreter> otherInterpreters) {
        // Any null or empty list short-circuits to null before iterating.
        if (interpreters == null || interpreters.isEmpty() || otherInterpreters == null || otherInterpreters.isEmpty()) {
            return null;
        }

        StandardPythonInterpreter preferredVersion = null;
        for (StandardPythonInterpreter interpreter : interpreters) {
            // contains uses equality on the other list, so the cost is the product of the list
            // sizes; e.g. [PYTHON36, PYTHON39, PYTHON311] and [PYTHON39, PYTHON311] intersect in
            // PYTHON39 (2) and PYTHON311 (1), giving PYTHON311.
            if(otherInterpreters.contains(interpreter)) {
                // The strict comparison keeps the first of equal orders, which happens only for
                // repeated entries of the same constant.
                if (preferredVersion == null || interpreter.preferenceOrder < preferredVersion.preferenceOrder) {
                    preferredVersion = interpreter;
                }
            }
        }
        return preferredVersion;
    }

    /**
     * Return the interpreter with the best (lowest) preference order, or null if the collection is empty.
     */
    public static StandardPythonInterpreter getPreferredOrNull(Collection<StandardPythonInterpreter> interpreters) {
        // A null collection throws rather than returning null; e.g. {PYTHON38, PYTHON310} gives
        // PYTHON310 because 3 is lower than 4.
        return interpreters.stream()
            .min(Comparator.comparing(i -> i.preferenceOrder))
            .orElse(null);
    }
    /**
     * Get the interpreter matching the given major and minor version.
     */
    static StandardPythonInterpreter getInterpreter(int major, int minor) {
        // Scans in declaration order, so (3, 11) returns PYTHON311, never CUSTOM, which shares
        // that version but is declared last.
        for (StandardPythonInterpreter interpreter : StandardPythonInterpreter.values()) {
            if (major == interpreter.major && minor == interpreter.minor) {
                return interpreter;
            }
        }
        // Thrown for any pair without a constant, e.g. 3.15 or 2.6.
        throw new IllegalArgumentException(String.format("No interpreter exists for this version: %d.%d", major, minor));
    }
}
