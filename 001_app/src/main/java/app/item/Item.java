package app.item;

/** Base of the fallback list items (app.fallback): an item with nothing of its own. */
public abstract class Item {
}
