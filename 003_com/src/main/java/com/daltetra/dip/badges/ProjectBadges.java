/*
 * Holds a project's type badges, with each contributing object keyed by its taggable type plus its
 * id. The same id under two object types counts as two separate contributors. Equality and hash
 * depend only on the stored badges.
 */
package com.daltetra.dip.badges;

import com.daltetra.dip.server.services.ITaggingService;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class ProjectBadges {

  public final @NonNull TypeBadges typeBadges = new TypeBadges();

  public List<TypeBadge> listBadges() {
    return typeBadges.list();
  }

  public void addToContributors(TypeBadge badge, ITaggingService.TaggableType objectType, String objectId) {
    typeBadges.addToContributors(badge, getObjectIdentifier(objectType, objectId));
  }

  public void removeFromContributors(TypeBadge badge, ITaggingService.TaggableType objectType, String objectId) {
    typeBadges.removeFromContributors(badge, getObjectIdentifier(objectType, objectId));
  }

  public boolean isContributing(TypeBadge badge, ITaggingService.TaggableType objectType, String objectId) {
    return typeBadges.isContributing(badge, getObjectIdentifier(objectType, objectId));
  }

  /**
   * Builds the key from the enum constant's name, a colon, then the id. Add, remove and lookup all
   * use this same key.
   */
  private String getObjectIdentifier(ITaggingService.TaggableType objectType, String objectId) {
    return "%s:%s".formatted(objectType.name(), objectId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ProjectBadges that = (ProjectBadges) o;
    return Objects.equals(typeBadges, that.typeBadges);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeBadges);
  }

}
