// Stand-in for the host platform: an action that has children.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

public abstract class ActionGroup extends AnAction {
  private boolean popup;

  public boolean isPopup() { return popup; }

  /** Also sets the template presentation's popup flag, which the updater reads. */
  public void setPopup(boolean popup) {
    this.popup = popup;
    getTemplatePresentation().setPopupGroup(popup);
  }

  public abstract AnAction[] getChildren(@Nullable AnActionEvent e);

  @Override
  public void actionPerformed(AnActionEvent e) { }
}
