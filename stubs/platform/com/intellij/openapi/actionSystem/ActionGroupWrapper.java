// Stand-in for the host platform: a group that shows another group.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

public class ActionGroupWrapper extends ActionGroup implements ActionWithDelegate<ActionGroup> {
  private final ActionGroup delegate;

  public ActionGroupWrapper(ActionGroup delegate) {
    this.delegate = delegate;
    getTemplatePresentation().copyFrom(delegate.getTemplatePresentation());
    setPopup(delegate.isPopup());
  }

  @Override
  public ActionGroup getDelegate() { return delegate; }

  @Override
  public AnAction[] getChildren(@Nullable AnActionEvent e) { return delegate.getChildren(e); }

  @Override
  public void update(AnActionEvent e) { delegate.update(e); }

  @Override
  public void actionPerformed(AnActionEvent e) { delegate.actionPerformed(e); }
}
