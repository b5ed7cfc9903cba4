// Stand-in for the host platform: an action that wraps another.
package com.intellij.openapi.actionSystem;

public interface ActionWithDelegate<T> {
  T getDelegate();
}
