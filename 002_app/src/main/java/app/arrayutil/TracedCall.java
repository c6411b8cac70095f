package app.arrayutil;

import android.os.SystemClock;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.FunctionReference;
import android.util.SparseArray;
import kotlin.jvm.functions.Function2;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import task.Deferred;
import task.ProxyHandler;
import kotlin.Function;

/**
 * Base for call nodes that can be timed. When tracing was on at construction, record is set, and
 * run starts and finishes it around call. The field is cleared after one run, so later runs of the
 * same node go untraced.
 */
public abstract class TracedCall extends ExecutableBase implements Function<Object> {

    /**
     * Cached result of the reflective lookup; fieldLookupFailed stops any retry after the first
     * failure.
     */
    private static Field cachedField;
    private static boolean fieldLookupFailed;
    protected CallRecord record;

    /**
     * When enabled, every generated call creates a {@link CallRecord} before
     * execution and finalizes it after execution has completed.
     */
    protected static boolean tracing = false;
    /**
     * Builds a label for a call target. A CallableReference becomes the simple name of the class held
     * in its field owner, a dot, and its name, e.g. class Foo with name bar gives "Foo.bar". Other
     * invokables, and any failure reading the field, fall back to toString. Null gives the string
     * "null".
     */
    public static String describe(Function<?> invokable) {
        if (invokable == null) return "null";

        if (invokable instanceof CallableReference) {
            Field field = findHolderField();
            if (field == null) return invokable.toString();

            try {
                // The field must hold a non-null Class; anything else throws here, and the catch
                // turns that into the toString fallback.
                Class<?> callerClass = (Class<?>) field.get(invokable);
                CallableReference mh = (CallableReference) invokable;
                return callerClass.getSimpleName() + "." + mh.getName();
            } catch (Throwable t) {
                return invokable.toString();
            }
        }

        return invokable.toString();
    }
    /**
     * Synchronized so only one thread at a time does the lookup and writes the two cached statics.
     * After one failed lookup it always returns null.
     */
    private static synchronized Field findHolderField() {
        if (fieldLookupFailed) return null;
        Field f = cachedField;
        if (f != null) return f;

        try {
            f = CallableReference.class.getDeclaredField("owner");
            // fieldLookupFailed is checked first, so a field cached here is ignored from then on
            // if setAccessible below throws.
            cachedField = f;
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            fieldLookupFailed = true;
            return null;
        }
    }

    /**
     * Final so subclasses cannot bypass the start/finish bracket around call; the result of call
     * is discarded.
     */
    @Override
    public final void run() {
        CallRecord rec = record;
        // start stamps the time and the running thread, which may differ from the thread that
        // obtained the record.
        if (rec != null) rec.start();
        try {
            call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new TracedCall.WrappedException(t);
        } finally {
            // The record is finished even when call throws. finish hands it to the registry, which
            // recycles it, and clearing the field stops a second run from touching a pooled
            // record.
            if (rec != null) {
                rec.finish();
                record = null;
            }
        }
    }

    /**
     * Executes the call.
     *
     * @return method result
     */
    public abstract Object call();

    /**
     * Default does nothing; subclasses may override it.
     */
    public void reset(){}
    /**
     * Creates a {@link Deferred} for this call with a {@link ProxyHandler}
     * wrapping the given callback.
     *
     * @param cb callback to wrap
     */
    public Deferred bindCallback(Function2 cb) {
        return new Deferred(this, new ProxyHandler(cb,null,null));
    }
    public Deferred bindTo(BinaryCall b) {
        return new Deferred(this, b);
    }
    public ExecutableBase self() {
        return this;
    }
    /**
     * Unchecked wrapper for non-runtime throwables escaping a call.
     */
    public static final class WrappedException extends RuntimeException {

        /**
         * Creates a wrapped exception.
         *
         * @param cause original throwable
         */
        public WrappedException(Throwable cause) {
            super(cause);
        }
    }


    /**
     * Context object for one observed method invocation.
     * <p>
     * This stores lightweight execution timing data for a call and is recycled
     * after aggregation.
     */
    public static final class CallRecord {

        /**
         * Guards the free list, poolSize and idByName.
         */
        private static final Object poolLock = new Object();
        /**
         * Maps a target name to its id, so all records for the same name share one stats bucket.
         */
        private static HashMap idByName = new HashMap();
        /**
         * Head of a singly linked free list threaded through nextFree.
         */
        private static CallRecord recycled;
        private static int poolSize;
        private CallRecord nextFree;

        public int id;

        public String name;

        public Class targetClass;

        /** Thread that obtained the record. */
        public Thread startThread;

        /** Start time in {@link SystemClock#elapsedRealtime()} milliseconds. */
        public long startTime;

        /** Thread executing the call. */
        public Thread endThread;

        /** End time in {@link SystemClock#elapsedRealtime()} milliseconds. */
        public long endTime;


        /**
         * Obtains a recycled or new call record and assigns metadata.
         *
         * @param id          stable target id
         * @param name        method name
         * @param targetClass class owning the method
         * @return the configured record
         */
        public static CallRecord obtain(int id, String name, Class targetClass) {
            // Pops a pooled record under the lock, or allocates a new one. startThread becomes the
            // calling thread, which is the thread constructing the call node.
            CallRecord rec;
            synchronized (poolLock) {
                rec = recycled;
                if (rec != null) {
                    recycled = rec.nextFree;
                    rec.nextFree = null;
                    poolSize--;
                }
            }
            if (rec == null) rec = new CallRecord();
            rec.startThread = Thread.currentThread();
            rec.id = id;
            rec.name = name;
            rec.targetClass = targetClass;
            return rec;
        }

        /**
         * Convenience constructor from a resolved call target.
         *
         * @param target target descriptor
         * @return a configured call record
         */
        public static CallRecord obtainFrom(CallTarget target) {
            return obtain(target.id, target.methodName, target.targetClass);
        }

        /**
         * Builds a call record from a wrapped {@link CallableReference}, or from a generic invokable.
         *
         * @param target invokable target
         * @return a configured call record
         */
        public static CallRecord obtainFor(Function<?> target) {
            // A FunctionReference is keyed by its owner class name, a dot and its signature, with
            // the holder's name as the method name. Any other target is keyed by its own class
            // name and uses its simple class name as the method name.
            int id;
            String methodName;
            Class targetClass;
            String targetName;
            if (target instanceof FunctionReference) {
                CallableReference holder = (FunctionReference) target;
                methodName = holder.getName();
                targetName = holder.getSignature();
                // getOwner must return a ClassBasedDeclarationContainer, or this cast throws.
                targetClass = ((ClassBasedDeclarationContainer) holder.getOwner()).getJClass();
                targetName = targetClass.getName() + "." + targetName;
            } else {
                targetClass = target.getClass();
                methodName = targetClass.getSimpleName();

                targetName = targetClass.getName();
            }

            // Lookup and insert share one lock, so two threads cannot allocate different ids for
            // the same key.
            Object lock = poolLock;
            synchronized (lock) {
                Integer objectId = (Integer) idByName.get(targetName);
                if(objectId == null) {
                    // Drawn from CallTarget's counter, so these ids do not overlap with CallTarget
                    // instance ids.
                    id = CallTarget.allocateId();
                    idByName.put(targetName, id);
                }else {
                    id = objectId;
                }
            }
            return obtain(id, methodName, targetClass);
        }

        /** Returns this record to a bounded global pool. */
        public void recycle() {
            // Clears references so pooled records hold no threads or classes. startTime and
            // endTime are left as they are. Once 100 records are pooled, further ones are simply
            // dropped.
            this.id = -1;
            this.name = null;
            this.targetClass = null;
            this.startThread = null;
            this.endThread = null;
            synchronized (poolLock) {
                if (poolSize >= MAX_POOL_SIZE) return;
                nextFree = recycled;
                recycled = this;
                poolSize++;
            }
        }

        private static final int MAX_POOL_SIZE = 100;

        /**
         * Stamps the end time and passes the record to the registry, which recycles it, so the
         * record must not be used afterwards.
         */
        public void finish() {
            endTime = SystemClock.elapsedRealtime();
            StatsRegistry registry = StatsRegistry.getInstance();
            registry.record(this);
        }

        /**
         * endThread is set at start and names the thread that runs the call.
         */
        public void start() {
            startTime = SystemClock.elapsedRealtime();
            endThread = Thread.currentThread();
        }
    }

    /**
     * Aggregated execution statistics for a particular caller/callee thread pair.
     * <p>
     * The owning {@link StatsRegistry} groups records by creation thread and run
     * thread.
     */
    public static final class CallStats {

        /** Thread that created the call. */
        public final Thread birthThread;

        /** Thread that ran the call. */
        public final Thread runThread;

        /** Method name associated with this aggregate bucket. */
        public final String methodName;

        /** Declaring class associated with this aggregate bucket. */
        public final Class owner;

        /** Number of aggregated call samples. */
        public int count;

        /** Total accumulated runtime in milliseconds. */
        public long totalRun;

        /** Largest single runtime observed for the bucket. */
        public long maxRun;

        private static String threadName(Thread thread) {
            return thread == null ? null : thread.getName();
        }


        /**
         * Creates a statistics bucket for one birth/run thread pair.
         *
         * @param birthThread thread that scheduled the work
         * @param runThread   thread that executed the work
         * @param methodName  associated method name
         * @param owner       declaring class of the invoked method
         */
        public CallStats(Thread birthThread, Thread runThread, String methodName, Class owner) {
            this.birthThread = birthThread;
            this.runThread = runThread;
            this.methodName = methodName;
            this.owner = owner;
        }


        /**
         * Folds one completed call record into the aggregate statistics.
         *
         * @param record completed record
         */
        public void accumulate(CallRecord record) {
            // Records never started (startTime 0) are ignored. A call with no end time, or with an
            // end not after its start, still raises count but adds nothing to the totals. For
            // example, start 1000 and end 1250 add 250 ms.
            if (record.startTime <= 0) return;

            count++;
            if (record.endTime > 0) {
                long duration = record.endTime - record.startTime;
                if (duration > 0) {
                    totalRun += duration;
                    maxRun = Math.max(duration, maxRun);
                }
            }
        }

        @Override
        public String toString() {
            // owner must be non-null, or this throws.
            return "{" +
                    "count=" + count +
                    ", totalRun=" + totalRun +
                    ", maxRun=" + maxRun +
                    ", birth=" + threadName(birthThread) +
                    ", run=" + threadName(runThread) +
                    ", method='" + methodName + '\'' +
                    ", class=" + owner.getSimpleName() +
                    '}';
        }
    }
    /**
     * Collects aggregated call statistics grouped by thread pair.
     * <p>
     * Calls are bucketed by id, then distinguished by {@code birthThread} and
     * {@code runThread}.
     */
    public static final class StatsRegistry {

        /**
         * Every stats entry across all ids, in creation order.
         */
        private List entries = new ArrayList();
        /**
         * Maps record ids to their StatsBucket through get and put.
         */
        private SparseArray lookup = new SparseArray();
        private static StatsRegistry instance = new StatsRegistry();

        /** Growable per-id list of stats entries. */
        private static class StatsBucket {
            /**
             * Initial size and also the fixed growth step.
             */
            private final int capacity;
            private int size;
            CallStats[] items;

            /**
             * Creates a bucket with an initial backing array.
             *
             * @param capacity initial capacity, also used as growth step
             */
            public StatsBucket(int capacity) {
                this.capacity = capacity;
                this.items = new CallStats[capacity];
            }

            /**
             * Appends a stats entry, growing the bucket when necessary.
             *
             * @param s entry to add
             */
            public void add(CallStats s) {
                int size = this.size;
                CallStats[] array = items;
                // Grows linearly by the initial capacity, e.g. 4, then 8, then 12.
                if (size >= array.length) {
                    CallStats[] grown = new CallStats[array.length + capacity];
                    System.arraycopy(array, 0, grown, 0, array.length);
                    array = items = grown;
                }
                array[this.size++] = s;
            }

            /**
             * Finds the stats entry that matches the record's thread pair.
             *
             * @param r candidate call record
             * @return matching stats entry, or {@code null}
             */
            public CallStats find(CallRecord r) {
                CallStats[] items = this.items;
                int size = this.size;
                for (int i = 0; i < size; i++) {
                    CallStats s = items[i];
                    // Threads are compared by identity, and a bucket holds one entry per distinct
                    // start/run thread pair.
                    if (s.birthThread == r.startThread && s.runThread == r.endThread) return s;
                }
                return null;
            }
        }

        private StatsRegistry() {}

        public static StatsRegistry getInstance() {
            return instance;
        }


        /**
         * Records one completed call and releases its transient timing object.
         *
         * @param r completed call record
         */
        public void record(CallRecord r) {
            if (r == null) return;
            // Synchronized on the registry so the id map, the buckets and entries are updated
            // together.
            synchronized (this) {
                StatsBucket bucket = (StatsBucket) this.lookup.get(r.id);
                CallStats stats;
                if (bucket == null) {
                    // The first record for this id gets a new bucket with room for four thread
                    // pairs.
                    bucket = new StatsBucket(4);
                    this.lookup.put(r.id, bucket);
                    stats = new CallStats(r.startThread, r.endThread, r.name, r.targetClass);
                    bucket.add(stats);
                    entries.add(stats);
                } else {
                    stats = bucket.find(r);
                    if (stats == null) {
                        stats = new CallStats(r.startThread, r.endThread, r.name, r.targetClass);
                        bucket.add(stats);
                        entries.add(stats);
                    }
                }
                stats.accumulate(r);
            }
            // Recycled outside the lock, so the caller must not use r after this returns.
            r.recycle();
        }
    }

}
