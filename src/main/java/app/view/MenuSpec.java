/*
 * Reads a menu description from a buffer.
 */
package app.view;

import java.util.List;

public final class MenuSpec {
  public MenuSpec(final ProtoBuffer b) {
    pageId = b.readSignedLong();
    items = b.readStringList();
    // The second string list is read and dropped, so icons come third.
    b.readStringList();
    icons = b.readStringList();
  }

  public long pageId;

  public List items;

  public List icons;
}
