/*
 * Converts a string to an enum constant without throwing, using an Optional in place of an
 * exception.
 */
package com.daltetra.dip.agentreview;

import java.util.Optional;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class Enums {
  public static <T extends Enum<T>> Optional<T> find(@Nullable Class<T> clazz, @Nullable String text) {
    // A null class or a null text yields an empty Optional.
    if (clazz == null || text == null) return Optional.empty();
    try {
      return Optional.of(Enum.valueOf(clazz, text));
    } catch (RuntimeException e) {
      return Optional.empty();
    }
  }
}
