// Stand-in for the host platform: an action that states where it runs in remote development.
package com.intellij.openapi.actionSystem.remoting;

public interface ActionRemoteBehaviorSpecification {
  ActionRemoteBehavior getBehavior();
}
