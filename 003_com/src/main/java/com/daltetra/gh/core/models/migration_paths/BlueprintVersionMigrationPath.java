/*
 * Mutable data model for one migration path between two blueprint versions: a name, optional
 * description, a script, the source and target version ids, and a status. Equality and hashing use
 * every field, so two instances with identical content are interchangeable in sets and maps. For
 * logging, only the id identifies the resource.
 */
package com.daltetra.gh.core.models.migration_paths;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class BlueprintVersionMigrationPath implements LoggableAPIResource {
    public String id;
    public String name;
    public @Nullable String description;
    public String script;
    public BlueprintVersionId blueprintVersionIdFrom;
    public BlueprintVersionId blueprintVersionIdTo;
    public BlueprintVersionMigrationPathStatus status;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison, rather than instanceof, keeps a subclass instance from ever
        // equaling a plain instance, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BlueprintVersionMigrationPath that = (BlueprintVersionMigrationPath) o;
        return Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(description, that.description)
                && Objects.equals(script, that.script)
                && Objects.equals(blueprintVersionIdFrom, that.blueprintVersionIdFrom)
                && Objects.equals(blueprintVersionIdTo, that.blueprintVersionIdTo)
                && status == that.status;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal objects always produce equal hash codes.
        return Objects.hash(id, name, description, script, blueprintVersionIdFrom, blueprintVersionIdTo, status);
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // Only the id is exposed, so name, description and script content stay out of logs.
        return Collections.singletonMap("id", id);
    }
}
