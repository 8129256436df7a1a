/*
 * Defines the error codes reported by the EDA compute layer, each pairing a human-readable title
 * with a fixability category that classifies the failure. The code string of each constant is its
 * enum name, and a static map from each constant to its title is exposed to the UI layer.
 */
package com.daltetra.dip.eda;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

@UIModel
public enum EdaErrorCodes implements InfoMessage.MessageCode {

    ERR_EDA_COMPUTE("Unexpected EDA compute error", FixabilityCategory.UNKNOWN),
    ERR_EDA_COMPUTE_KERNEL_FAILURE("Unexpected EDA kernel failure", FixabilityCategory.UNKNOWN),
    ERR_EDA_COMPUTE_INVALID_PARAMS("Invalid computation parameters", FixabilityCategory.UNKNOWN),
    ERR_EDA_COMPUTE_NOT_INDEPENDENT("Groups must be disjoint to be considered independent", FixabilityCategory.API_CALL),
    ERR_EDA_COMPUTE_UNKNOWN_TYPE("Unknown object type", FixabilityCategory.API_CALL),
    ERR_EDA_COMPUTE_CAST_TO_NUMERICAL_FAILED("Could not cast string to numerical", FixabilityCategory.DATA),
    ERR_EDA_COMPUTE_PARSE_TO_DATE_FAILED("Could not parse string to date", FixabilityCategory.DATA),
    ERR_EDA_COMPUTE_INVALID_RESULT("Invalid results", FixabilityCategory.DATA),
    ERR_EDA_COMPUTE_NO_DATA("No data", FixabilityCategory.DATA),
    ERR_EDA_COMPUTE_NOT_ENOUGH_DATA("Not enough data", FixabilityCategory.DATA),
    ERR_EDA_COMPUTE_NOT_ENOUGH_GROUPS("Not enough groups", FixabilityCategory.DATA),
    ERR_EDA_COMPUTE_DEGENERATE("Degenerate case", FixabilityCategory.DATA),
    ERR_EDA_COMPUTE_NO_SUCH_SAMPLE("Sample does not exist (or is not accessible)", FixabilityCategory.UNKNOWN),
    ;

    /**
     * Both values are fixed per constant at class initialisation and read back through the getters
     * below.
     */
    EdaErrorCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's name, so renaming a constant changes the code string that
        // callers see.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public FixabilityCategory getFixability() {
        return fixability;
    }

    private final String title;
    private final FixabilityCategory fixability;

    /**
     * Built once when the enum class loads, by streaming every constant and keying on the constant
     * itself; keys cannot collide because enum constants are unique.
     */
    @UIData
    public static final Map<EdaErrorCodes, String> titles = Arrays.stream(values()).collect(Collectors.toMap(x -> x, EdaErrorCodes::getCodeTitle));
}
