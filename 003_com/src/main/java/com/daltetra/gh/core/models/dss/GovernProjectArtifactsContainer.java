package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The Govern artifacts that govern the items of one Daltetra project, by kind.
 */
public class GovernProjectArtifactsContainer {
    public @Nullable Artifact governProject;
    public List<Artifact> governBundles = new ArrayList<>();
    public List<Artifact> governDatasets = new ArrayList<>();
    public List<Artifact> governModels = new ArrayList<>();
    public List<Artifact> governModelVersions = new ArrayList<>();
}
