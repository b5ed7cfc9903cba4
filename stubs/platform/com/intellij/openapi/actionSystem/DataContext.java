// Stand-in for the host platform: where actions look up data by key.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

public interface DataContext {
  DataContext EMPTY_CONTEXT = new DataContext() {
    @Override
    public <T> T getData(DataKey<T> key) { return null; }
  };

  <T> @Nullable T getData(DataKey<T> key);
}
