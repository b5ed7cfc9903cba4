// Stand-in for the host platform: counts the activity after which shown menus and toolbars update.
package com.intellij.ide;

import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityTracker {
  private static final ActivityTracker INSTANCE = new ActivityTracker();
  private final AtomicInteger count = new AtomicInteger();

  public static ActivityTracker getInstance() {
    return INSTANCE;
  }

  public void inc() {
    count.incrementAndGet();
  }
}
