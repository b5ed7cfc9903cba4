// Stand-in for the host platform: the event an action is updated and performed with.
package com.intellij.openapi.actionSystem;

import java.awt.event.InputEvent;
import java.util.Arrays;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class AnActionEvent {
  private final DataContext dataContext;
  private final Presentation presentation;
  private final String place;
  private final InputEvent inputEvent;
  private final UpdateSession updateSession;
  private final boolean isFromActionToolbar;

  public AnActionEvent(DataContext dataContext, Presentation presentation, String place, @Nullable InputEvent inputEvent) {
    this(dataContext, presentation, place, inputEvent, null, false);
  }

  /** A null session stands for one that runs the plain update and getChildren of the action. */
  public AnActionEvent(DataContext dataContext, Presentation presentation, String place, @Nullable InputEvent inputEvent,
                       @Nullable UpdateSession updateSession, boolean isFromActionToolbar) {
    this.dataContext = dataContext;
    this.presentation = presentation;
    this.place = place;
    this.inputEvent = inputEvent;
    this.isFromActionToolbar = isFromActionToolbar;
    this.updateSession = updateSession != null ? updateSession : new UpdateSession() {
      @Override
      public Presentation presentation(AnAction action) {
        Presentation result = action.getTemplatePresentation().clone();
        action.update(withPresentation(result));
        return result;
      }

      @Override
      public List<AnAction> children(ActionGroup group) {
        return Arrays.asList(group.getChildren(withPresentation(group.getTemplatePresentation().clone())));
      }
    };
  }

  private AnActionEvent withPresentation(Presentation presentation) {
    return new AnActionEvent(dataContext, presentation, place, inputEvent, updateSession, isFromActionToolbar);
  }

  public DataContext getDataContext() { return dataContext; }

  public Presentation getPresentation() { return presentation; }

  public String getPlace() { return place; }

  public @Nullable InputEvent getInputEvent() { return inputEvent; }

  public UpdateSession getUpdateSession() { return updateSession; }

  public boolean isFromActionToolbar() { return isFromActionToolbar; }
}
