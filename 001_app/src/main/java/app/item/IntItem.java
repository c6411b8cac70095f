package app.item;

/** An item carrying one int value. */
public abstract class IntItem extends Item {
    public final int value;

    public IntItem(int value) {
        this.value = value;
    }
}
