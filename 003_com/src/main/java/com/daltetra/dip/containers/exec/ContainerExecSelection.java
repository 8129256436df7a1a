/*
 * Records how an object picks its container: inherit it, name an explicit container config, or use
 * none. The no-argument constructor gives INHERIT, and the String constructor gives
 * EXPLICIT_CONTAINER with that name. equals and hashCode both use mode and name, so selections
 * with the same pair compare equal and hash alike.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class ContainerExecSelection {
    public enum ContainerExecMode { INHERIT, EXPLICIT_CONTAINER, NONE }

    public ContainerExecMode containerMode;

    public ContainerExecSelection() {
        this(ContainerExecMode.INHERIT);
    }
    /**
     * The name stays null here, including when EXPLICIT_CONTAINER is passed; callers must then set
     * containerConf themselves.
     */
    public ContainerExecSelection(ContainerExecMode containerMode) {
        this.containerMode = containerMode;
    }
    public ContainerExecSelection(String containerConf) {
        this.containerMode = ContainerExecMode.EXPLICIT_CONTAINER;
        this.containerConf = containerConf;
    }
    public ContainerExecSelection(ContainerExecSelection other) {
        this.containerMode = other.containerMode;
        this.containerConf = other.containerConf;
    }

    /**
     * Declared after the constructors, but it is initialised before any constructor body runs, so
     * the assignments above are kept.
     */
    public @Nullable String containerConf = null;

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ContainerExecSelection
            && ((ContainerExecSelection) obj).containerMode == containerMode
            && Objects.equals(((ContainerExecSelection) obj).containerConf, containerConf);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containerMode, containerConf);
    }
}
