package app.view;

import java.util.List;

public final class MenuSpec {
  public MenuSpec(final ProtoBuffer b) {
    sequence = b.readSignedLong();
    items = b.readStringList();
    // The second list is read only to move past it; field order must match the writer.
    b.readStringList();
    extras = b.readStringList();
  }

  public long sequence;

  public List items;

  public List extras;
}
