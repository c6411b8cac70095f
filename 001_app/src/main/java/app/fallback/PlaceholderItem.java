package app.fallback;

import app.item.Item;

/**
 * Empty {@link Item} subclass.
 */
public final class PlaceholderItem extends Item {
}
