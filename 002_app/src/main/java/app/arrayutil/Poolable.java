/*
 * Intrusive free-list pool: each object links to the next through its own next field, and acquire
 * pops the head while holding the pool's lock.
 */
package app.arrayutil;

public abstract class Poolable {

    protected Poolable next;

    public abstract static class ObjectPool {

        private Poolable head;
        private int size;

        protected ObjectPool() {}


        public Poolable acquire() {
            synchronized (this) {
                if (head != null) {
                    Poolable item = head;
                    head = item.next;
                    item.next = null;
                    size--;
                    return item;
                }
            }
            // When the list is empty, acquire falls through to create, outside the lock.
            return create();
        }
        abstract Poolable create();
    }
}
