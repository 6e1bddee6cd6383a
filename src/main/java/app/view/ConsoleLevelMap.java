/*
 * Maps console message levels to switch cases: ERROR to 1, WARNING to 2, and every other level to
 * 0.
 */
package app.view;

import android.webkit.ConsoleMessage;

/** Switch indices for console message levels. */
public abstract class ConsoleLevelMap {
  public static final int[] $SwitchMap$android$webkit$ConsoleMessage$MessageLevel;

  static {
    final int[] indices = new int[ConsoleMessage.MessageLevel.values().length];
    try {
      // Catching NoSuchFieldError lets the class still load if a level constant is absent at run
      // time.
      indices[ConsoleMessage.MessageLevel.ERROR.ordinal()] = 1;
    } catch (final NoSuchFieldError e) {}
    try {
      indices[ConsoleMessage.MessageLevel.WARNING.ordinal()] = 2;
    } catch (final NoSuchFieldError e) {}
    $SwitchMap$android$webkit$ConsoleMessage$MessageLevel = indices;
  }
}
