package app.item;

/** An item shown by its label (which may be null). */
public abstract class LabelItem extends Item {
    public abstract String getLabel();
}
