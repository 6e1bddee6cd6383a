package compat;

import java.util.List;

/** The command names of a text-selection menu (Host op 77); an item's id is its position. */
public final class MenuItems {
    public List<Object> items;

    public MenuItems(int kind, boolean flag) {
    }
}
