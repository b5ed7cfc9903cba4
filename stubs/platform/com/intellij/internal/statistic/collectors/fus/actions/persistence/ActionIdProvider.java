// Stand-in for the host platform: an action that reports its own id.
package com.intellij.internal.statistic.collectors.fus.actions.persistence;

import org.jetbrains.annotations.Nullable;

public interface ActionIdProvider {
  @Nullable String getId();
}
