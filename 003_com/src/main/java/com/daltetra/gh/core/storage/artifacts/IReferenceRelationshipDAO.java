package com.daltetra.gh.core.storage.artifacts;

import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.storage.IRelationshipDAO;

public interface IReferenceRelationshipDAO extends IRelationshipDAO<ReferenceRelationship> {
}
