// Stand-in for the host platform: how an action looks at one place.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.Icon;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps no property change listeners, so setters notify nobody; the platform's Presentation fires
 * change events from its setters.
 */
public final class Presentation implements Cloneable {
  private boolean enabled = true, visible = true, performGroup, popupGroup, hideGroupIfEmpty, disableGroupIfEmpty = true;
  private String text, description;
  private Icon icon;
  private final Map<Key<?>, Object> clientProperties = new ConcurrentHashMap<>();

  public boolean isEnabled() { return enabled; }

  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public boolean isVisible() { return visible; }

  public void setVisible(boolean visible) { this.visible = visible; }

  public boolean isEnabledAndVisible() { return enabled && visible; }

  public void setEnabledAndVisible(boolean value) { enabled = visible = value; }

  public @Nullable String getText() { return text; }

  /**
   * Stores the text exactly as given; the platform's setText parses a mnemonic marker, so its
   * getText leaves out the underscore or ampersand.
   */
  public void setText(@Nullable String text) { this.text = text; }

  public @Nullable String getDescription() { return description; }

  public void setDescription(@Nullable String description) { this.description = description; }

  public @Nullable Icon getIcon() { return icon; }

  public void setIcon(@Nullable Icon icon) { this.icon = icon; }

  public boolean isPerformGroup() { return performGroup; }

  public void setPerformGroup(boolean performGroup) { this.performGroup = performGroup; }

  public boolean isPopupGroup() { return popupGroup; }

  public void setPopupGroup(boolean popupGroup) { this.popupGroup = popupGroup; }

  public boolean isHideGroupIfEmpty() { return hideGroupIfEmpty; }

  public void setHideGroupIfEmpty(boolean hide) { hideGroupIfEmpty = hide; }

  public boolean isDisableGroupIfEmpty() { return disableGroupIfEmpty; }

  public void setDisableGroupIfEmpty(boolean disable) { disableGroupIfEmpty = disable; }

  @SuppressWarnings("unchecked")
  public <T> @Nullable T getClientProperty(Key<T> key) { return (T)clientProperties.get(key); }

  /** A null value removes the property. */
  public <T> void putClientProperty(Key<T> key, @Nullable T value) {
    if (value == null) clientProperties.remove(key);
    else clientProperties.put(key, value);
  }

  public void copyFrom(Presentation other) {
    enabled = other.enabled;
    visible = other.visible;
    performGroup = other.performGroup;
    popupGroup = other.popupGroup;
    hideGroupIfEmpty = other.hideGroupIfEmpty;
    disableGroupIfEmpty = other.disableGroupIfEmpty;
    text = other.text;
    description = other.description;
    icon = other.icon;
    clientProperties.clear();
    clientProperties.putAll(other.clientProperties);
  }

  @Override
  public Presentation clone() {
    Presentation copy = new Presentation();
    copy.copyFrom(this);
    return copy;
  }
}
