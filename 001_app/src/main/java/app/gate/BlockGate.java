/*
 * Counts active holders of a gate tied to a MethodRef owner. tryBlock adds a holder unless the
 * closed flag is set, and unblock removes one. Both run under the instance monitor, so the closed
 * check and the increment happen as one step.
 */
package app.gate;

import app.recovery.MethodRef;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class BlockGate
{
    public final void unblock()
    {
        synchronized(this)
        {
            this.blockCount.decrementAndGet();
            // The check runs after the decrement. For example, one tryBlock followed by two
            // unblock calls takes the count through 1, 0 and -1, and the second unblock throws.
            if (this.blockCount.get() < 0)
            {
                throw new IllegalStateException("Unbalanced call to unblock() detected.");
            }
        }
    }


    public final boolean tryBlock()
    {
        synchronized(this)
        {
            if (!this.closed.get())
            {
                this.blockCount.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    public final MethodRef owner;
    public final AtomicInteger blockCount;
    public final AtomicBoolean closed;

    public BlockGate(MethodRef x)
    {
        this.owner = x;
        this.blockCount = new AtomicInteger(0);
        this.closed = new AtomicBoolean(false);
    }
}
