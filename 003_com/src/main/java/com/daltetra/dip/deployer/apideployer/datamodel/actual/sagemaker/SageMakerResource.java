/*
 * Shared base for the SageMaker resource wrappers, holding the resource name, tag map, optional
 * AWS-shaped description and existence flags that the builders fill in.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class SageMakerResource<T> {

    public String name;
    public Map<String, String> tags = new HashMap<> ();
    /**
     * Marked transient, so serializers that honor the keyword skip the description.
     */
    public transient Optional<T> resourceDescription = Optional.empty();
    public boolean resourceShouldExist = false;

    public static final int RESOURCE_MAX_LENGTH = 63;

    public boolean isRemote = true;

    /**
     * Tag order follows HashMap iteration rather than insertion order, and Stream.toList returns
     * an unmodifiable list.
     */
    public List<Tag> getSageMakerTags () {
        return tags.keySet().stream()
                .map(key -> Tag.builder().key(key).value(tags.get(key)).build())
                .toList();
    }

}
