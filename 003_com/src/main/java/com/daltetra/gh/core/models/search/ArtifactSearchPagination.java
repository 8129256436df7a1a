/*
 * Holds the paging settings of an artifact search, all optional, with value equality so two
 * requests with the same settings compare equal.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.visitors.IArtifactSearchPaginationVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class ArtifactSearchPagination {

    public @Nullable String lastArtifactId;
    public @Nullable Boolean all;
    public @Nullable Integer pageSize;

    public void accept(IArtifactSearchPaginationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactSearchPagination that = (ArtifactSearchPagination) o;
        // Compares the same three fields that hashCode hashes, keeping equals and hashCode
        // consistent; a null field equals only null.
        return Objects.equals(pageSize, that.pageSize) &&
                Objects.equals(lastArtifactId, that.lastArtifactId) &&
                Objects.equals(all, that.all);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lastArtifactId, all, pageSize);
    }
}
