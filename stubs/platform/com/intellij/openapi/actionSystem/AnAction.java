// Stand-in for the host platform: the base class of every action.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.DumbAware;

public abstract class AnAction {
  private final Presentation templatePresentation = new Presentation();

  public Presentation getTemplatePresentation() { return templatePresentation; }

  /**
   * Defaults to BGT here; the platform's AnAction defaults to OLD_EDT.
   */
  public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }

  public boolean isDumbAware() { return this instanceof DumbAware; }

  public boolean displayTextInToolbar() { return false; }

  public boolean useSmallerFontForTextInToolbar() { return false; }

  /** Runs right before actionPerformed. */
  public void beforeActionPerformedUpdate(AnActionEvent e) { update(e); }

  public void update(AnActionEvent e) { }

  public abstract void actionPerformed(AnActionEvent e);
}
