package app.fallback;

import app.item.IntItem;

/**
 * {@link IntItem} subclass that passes its integer value to the base class.
 */
public final class IndexedItem extends IntItem {
    /**
     * The value is passed to the base unchanged; no range check is done here.
     */
    public IndexedItem(int value) {
        super(value);
    }
}
