/*
 * Holds the name, tags, optional description and existence flags that each SageMaker resource
 * wrapper fills in, and converts the tag map into SageMaker Tag objects.
 */
package com.daltetra.dip.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class SageMakerResource<T> {

    public static final int RESOURCE_MAX_LENGTH = 63;

    public String name;
    public Map<String, String> tags = new HashMap<>();
    public Optional<T> resourceDescription = Optional.empty();
    public boolean resourceShouldExist = false;
    public boolean isRemote = true;

    /**
     * Tag order follows the map's key iteration order.
     */
    public List<Tag> getSageMakerTags(){
        return tags.keySet().stream().map(
                key -> new Tag().withKey(key).withValue(tags.get(key))).collect(Collectors.toList());
    }

}
