// Stand-in for the host platform: equality and hashing chosen by the caller.
package com.intellij.util.containers;

import org.jetbrains.annotations.Nullable;

public interface HashingStrategy<T> {
  int hashCode(@Nullable T object);

  boolean equals(@Nullable T o1, @Nullable T o2);
}
