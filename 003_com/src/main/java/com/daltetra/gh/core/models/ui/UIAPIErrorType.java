/*
 * Lists the error kinds exposed to the UI, and each constant holds a string that toString returns.
 * Most constants take an exception class and store its Class.getName() value, which is the fully
 * qualified binary name. ApplicativeException and ExpectedException take a literal string instead
 * and refer to no class. Each constant name equals the simple name of its class, so name() and
 * toString() differ for every class-based constant and agree for the two string-based ones.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.exceptions.ExternalProcessFailedException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.SampleBuilder.SampleBuildException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.SocketBlockLinkIOException;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.services.import_export.MultiImportException;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptException;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptException;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptException;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookException;
import com.daltetra.gh.core.services.python_execution.logical_hooks.PostPhaseException;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathException;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.zip.ZipException;

import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionSystemException;

@UIModel
public enum UIAPIErrorType {
    /**
     * The literal is stored as is, so toString returns "ApplicativeException", the same as name().
     */
    ApplicativeException("ApplicativeException"),
    ExpectedException("ExpectedException"),

    /**
     * Class-based from here on: toString gives
     * "org.springframework.transaction.CannotCreateTransactionException" rather than the constant
     * name.
     */
    CannotCreateTransactionException(CannotCreateTransactionException.class),

    CustomPythonKernelException(CustomPythonKernelException.class),
    DataStoreIOException(DataStoreIOException.class),
    DKUSecurityException(DKUSecurityException.class),
    DSSIllegalArgumentException(DSSIllegalArgumentException.class),
    DSSInternalErrorException(DSSInternalErrorException.class),
    ExternalProcessFailedException(ExternalProcessFailedException.class),
    /**
     * Classes from java.lang resolve the same way, giving "java.lang.IllegalArgumentException".
     */
    IllegalArgumentException(IllegalArgumentException.class),
    IllegalConfigurationException(IllegalConfigurationException.class),
    /**
     * Nested classes yield binary names with '$', for example
     * "com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder$LicenseFeatureException".
     */
    LicenseFeatureException(AbstractLicenseFeaturesStatusBuilder.LicenseFeatureException.class),
    /**
     * Also a nested class, so its string holds '$' between LimitsStatusComputer and
     * LicenseLimitException.
     */
    LicenseLimitException(LimitsStatusComputer.LicenseLimitException.class),

    LogicalHookException(LogicalHookException.class),
    PostPhaseException(PostPhaseException.class),
    ActionScriptException(ActionScriptException.class),
    ArtifactActionScriptException(ArtifactActionScriptException.class),
    AutoGovernanceScriptException(AutoGovernanceScriptException.class),
    MigrationPathException(MigrationPathException.class),
    MultiImportException(MultiImportException.class),

    NotFoundException(NotFoundException.class),
    UnauthorizedException(UnauthorizedException.class),
    UnsupportedOperationException(UnsupportedOperationException.class),
    /**
     * SampleBuildException is nested in SampleBuilder, so its string also contains
     * "SampleBuilder$SampleBuildException".
     */
    SampleBuildException(SampleBuildException.class),
    SecurityException(SecurityException.class),
    SocketBlockLinkIOException(SocketBlockLinkIOException.class),
    SocketBlockLinkKernelException(SocketBlockLinkKernelException.class),
    TransactionSystemException(TransactionSystemException.class),
    ValidationException(ValidationException.class),
    ZipException(ZipException.class);

    /**
     * Set once per constant by one of the two constructors below.
     */
    private final String javaClassName;

    UIAPIErrorType(final String javaClassName) {
        this.javaClassName = javaClassName;
    }

    /**
     * Accepts only Exception subclasses, checked at compile time, and delegates to the string
     * constructor with Class.getName().
     */
    UIAPIErrorType(final Class<? extends Exception> javaClass) {
        this(javaClass.getName());
    }

    /**
     * Returns the class name, not the constant name. For example ValidationException gives
     * "com.daltetra.gh.core.services.validation.errors.ValidationException". Use name() to get the
     * constant identifier.
     */
    @Override
    public String toString() {
        return this.javaClassName;
    }
}
