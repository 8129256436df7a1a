/*
 * Holds the list-folder-contents settings: which file attributes to output, a list of folder-level
 * to column mappings, and the container choice kept inside engineParams. checkLevelMapping()
 * validates the mappings before a run, and the container accessors read and write through
 * engineParams.
 */
package com.daltetra.dip.dataflow.exec.lsfolder;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ListFolderContentsRecipeParams extends RecipeParams implements ParamsWithContainerizable {

    @Override
    public ContainerExecSelection getContainerSelection() {
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        engineParams.containerSelection = selection;
    }

    /**
     * One mapping from a folder level, stored as a string, to an output column name; the pair is
     * only checked in checkLevelMapping.
     */
    public static class LevelMappingDesc {
        public String from;
        public String to;

        public LevelMappingDesc(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Empty by default, so checkLevelMapping passes when no mapping is set.
     */
    private List<LevelMappingDesc> levelMapping = new ArrayList<>();
    /**
     * All five attribute flags default to true, so a new params object includes every attribute.
     */
    public boolean path = true;
    public boolean basename = true;
    public boolean extension = true;
    public boolean lastModified = true;
    public boolean size = true;

    public ListFolderContentsRecipeEngineParams engineParams = new ListFolderContentsRecipeEngineParams();

    public void setLevelMapping(List<LevelMappingDesc> levelMapping) {
        this.levelMapping = levelMapping;
    }

    public List<LevelMappingDesc> getLevelMapping() {
        return levelMapping;
    }

    /**
     * Throws IllegalArgumentException at the first bad entry; later entries are not checked.
     */
    public void checkLevelMapping() {
        for (LevelMappingDesc m : getLevelMapping()) {
            int level;
            try {
                // Any string parseInt rejects fails, for example "a", "1.5" or "", while negative
                // values such as "-1" are accepted.
                level = Integer.parseInt(m.from);
            } catch (NumberFormatException numberFormatException) {
                throw new IllegalArgumentException("Levels must be integers different than 0");
            }
            // Zero is the only integer refused, so "0" fails and "2" and "-2" pass.
            if (level == 0) {
                throw new IllegalArgumentException("Levels must be different than 0");
            }
            String columnName = m.to;
            // Whitespace-only names count as blank, so " " fails just like an empty name.
            if (StringUtils.isBlank(columnName)) {
                throw new IllegalArgumentException("Level mapping folder names must not be empty");
            }
        }
    }


    /**
     * Creates a fresh ContainerExecSelection by default, so the container getter returns that
     * object on a new params instance.
     */
    public static class ListFolderContentsRecipeEngineParams {
        public ContainerExecSelection containerSelection = new ContainerExecSelection();
    }
}
