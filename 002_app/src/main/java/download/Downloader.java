/*
 * Queues file downloads by url, runs at most threadCount of them at once, and records each
 * download as a Resource2 row, so a later request can reuse a finished file or resume a partial
 * one whose name ends in "_tmp". setup stores the Config and posts a scan for stale rows to the
 * worker handler. When that scan finishes, start runs on the main handler and turns on pump, which
 * moves LoadJobs from waitingQueue to activeQueue. Each LoadJob looks up existing rows on the
 * worker handler, then either completes at once or starts a NetworkLoader. The loader's
 * onResponse, onProgress and onError callbacks save the row, relay progress and finally rename the
 * temp file. A request for a url that is already pending joins that job's listeners, and removeJob
 * frees the slot and pumps again.
 */
package download;

import ashy.earl.downloader.data.ResourceDb;
import cache.Resource2;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import logcollect.AnrCollector;
import javax.net.ssl.SSLException;
import okhttp3.OkHttpClient;
import service.AppUtils;
import service.BaseService;
import service.Logger;
import service.RetryJob;
import service.RetryPolicy;
import task.Cancellable;
import task.Deferred;
import task.DeferredBuilder;
import task.Formatter;
import task.Task;
import task.TaskHandler;
import task.Tracker;
import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Downloader {
    public static final Companion COMPANION = new Companion(null);
    /**
     * Shared by every Downloader and handed to each LoadJob. canRetry forwards the error to
     * shouldRetry, so only the five listed network exception types and their subclasses are
     * retried; a FileNotFoundException, for example, ends the job. Each check is logged at error
     * level under the "pkg" tag when that level is enabled.
     */
    private static final BaseService retryPolicy = new BaseService() {
        @Override
        public boolean canRetry(RetryJob retryJob, Object obj) {
            return shouldRetry(retryJob, (Throwable) obj);
        }

        protected boolean shouldRetry(RetryJob retryable, Throwable e) {
            Intrinsics.checkNotNullParameter(retryable, "retryable");
            Intrinsics.checkNotNullParameter(e, "e");
            String message = "Downloader~ shouldRetry: " + e;
            if (Logger.isLoggable("pkg", 6)) {
                Logger.error("pkg", null, message);
            }
            // Only network-level failures are worth another attempt.
            return (e instanceof UnknownHostException) || (e instanceof SocketTimeoutException) || (e instanceof SocketException) || (e instanceof ProtocolException) || (e instanceof SSLException);
        }
    };
    /**
     * Set only once, by setup. The lazy database, every new LoadJob and pump read it and throw an
     * uninitialized-property error while it is still null, so setup must come before load.
     */
    private Config config;
    /**
     * Stays false until the first stale-row scan finishes; until then pump returns at once, and
     * loaded jobs just wait in waitingQueue.
     */
    private boolean started;
    /**
     * Maps a url to its unfinished LoadJob, so load attaches further listeners to that job instead
     * of downloading the same url twice; removeJob drops the entry.
     */
    private final HashMap pendingByUrl = new HashMap<>();
    /**
     * Jobs not yet started, in arrival order; pump takes them from the head.
     */
    private final LinkedList waitingQueue = new LinkedList<>();
    /**
     * Started jobs; pump keeps their count below Config.getThreadCount before starting more.
     */
    private final LinkedList activeQueue = new LinkedList<>();
    /**
     * Built on first use from the config's name, which is why any lookup before setup fails.
     */
    private final Lazy resourceDbLazy = LazyKt.lazy(() -> createResourceDb(this));

    /**
     * Describes what to fetch. saveTo may be null, in which case the job derives a file under
     * Config.downloadTo from the url; md5 goes into the download request info. Equality and hash
     * cover all three fields, though load groups jobs by url alone.
     */
    public static final class Request {
        private final String url;
        private final File saveTo;
        private final String md5;

        public Request(String url, File saveTo, String md5) {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(md5, "md5");
            this.url = url;
            this.saveTo = saveTo;
            this.md5 = md5;
        }

        public final String getMd5() {
            return this.md5;
        }

        public final File getSaveTo() {
            return this.saveTo;
        }

        public final String getUrl() {
            return this.url;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Request)) {
                return false;
            }
            Request request = (Request) other;
            if (!Intrinsics.areEqual(this.url, request.url) || !Intrinsics.areEqual(this.saveTo, request.saveTo) || !Intrinsics.areEqual(this.md5, request.md5)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the fields as ((url * 31 + saveTo-or-0) * 31) + md5, so a null saveTo
            // contributes 0.
            int hashCode = this.url.hashCode() * 31;
            File file = this.saveTo;
            return ((hashCode + (file == null ? 0 : file.hashCode())) * 31) + this.md5.hashCode();
        }

        @Override
        public String toString() {
            return "Request(url=" + this.url + ", saveTo=" + this.saveTo + ", md5=" + this.md5 + ")";
        }
    }

    public Downloader() {
    }

    /**
     * These static bridges let the function-reference classes and LoadJob reach Downloader's
     * private members.
     */
    public static final void access$check(Downloader $this) {
        $this.checkResources();
    }

    public static final void access$didCheck(Downloader $this) {
        $this.start();
    }

    public static final Config access$getConfig$p(Downloader $this) {
        return $this.config;
    }

    public static final ResourceDb access$getResourceDb(Downloader $this) {
        return $this.getResourceDb();
    }

    public static final void access$removeJob(Downloader $this, LoadJob job) {
        $this.removeJob(job);
    }

    // Drops database entries whose files no longer exist.
    private final void checkResources() {
        // Runs on the worker handler, posted by setup or recheck, and loads every row into memory
        // before filtering.
        List allResources = getResourceDb().getAll();
        ArrayList arrayList = new ArrayList<>();
        Iterator it2 = allResources.iterator();
        while (it2.hasNext()) {
            Resource2 res = (Resource2) it2.next();
            if (!new File(res.path).exists()) {
                arrayList.add(res);
            }
        }
        // Deletes in one batch, and skips the database call when every file is still present.
        if (!arrayList.isEmpty()) {
            getResourceDb().deleteAll(arrayList);
        }
        // start is handed to the main handler only after the scan, so the first jobs begin once
        // stale rows are gone; a later recheck calls start again, which the started flag makes
        // harmless.
        AnrCollector.mainHandler().post(new Task(new DidCheckRef(this)));
    }

    /**
     * Idempotent: only the first call sets started and pumps.
     */
    private final void start() {
        if (!this.started) {
            this.started = true;
            pump();
        }
    }

    private final ResourceDb getResourceDb() {
        return (ResourceDb) this.resourceDbLazy.getValue();
    }

    /**
     * Called when a job completes or fails for good. The job leaves whichever queue held it, its
     * url is freed so the next load creates a fresh job, and any pending retry of it is cancelled
     * in the shared policy. pump then fills the freed slot or arms the idle quit.
     */
    private final void removeJob(LoadJob job) {
        this.activeQueue.remove(job);
        this.waitingQueue.remove(job);
        this.pendingByUrl.remove(job.getRequest().getUrl());
        RetryPolicy.cancel$default(retryPolicy, job.getRetryJob(), false, 2, null);
        pump();
    }

    /**
     * Backs resourceDbLazy; it throws before the database is touched if setup has not stored a
     * Config.
     */
    private static final ResourceDb createResourceDb(Downloader downloader) {
        Config config = downloader.config;
        if (config == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mConfig");
            config = null;
        }
        String name = config.getName();
        return new ResourceDb(name);
    }

    // Starts the next waiting job if a slot is free; schedules quitting when idle.
    private final void pump() {
        if (!this.started) {
            return;
        }
        LinkedList waiting = this.waitingQueue;
        LinkedList active = this.activeQueue;
        int size = active.size();
        Config current = this.config;
        Config idleConfig = null;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mConfig");
            current = null;
        }
        // Fills every free slot, not just one. With threadCount 3, two jobs active and four
        // waiting, one job moves and starts, leaving 3 active and 3 waiting. With a threadCount of
        // 0 or less, nothing ever starts.
        while (active.size() < current.getThreadCount() && !waiting.isEmpty()) {
            Formatter job = (LoadJob) waiting.removeFirst();
            active.add(job);
            job.start();
        }
        // Idle only when both queues are empty; each such call re-arms the delayed quit, and the
        // next getHandler call disarms it.
        if (active.isEmpty() && waiting.isEmpty()) {
            Config latest = this.config;
            if (latest == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mConfig");
            } else {
                idleConfig = latest;
            }
            idleConfig.scheduleQuit();
        }
    }

    /**
     * Must run on the main thread, because addListener asserts it, and after setup, because a new
     * LoadJob reads the config. Requests are matched by url only: a second call for the same url,
     * even with another saveTo or md5, joins the pending job, and that job's first listener's
     * saveTo and md5 decide the file.
     */
    public final RequestListener load(Request request, Listener listener) {
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(listener, "listener");
        String url = request.getUrl();
        RequestListener requestListener = new RequestListener(request, listener);
        LoadJob job = (LoadJob) this.pendingByUrl.get(url);
        if (job == null) {
            LoadJob newJob = new LoadJob(request, this, retryPolicy);
            newJob.addListener(requestListener);
            this.pendingByUrl.put(url, newJob);
            this.waitingQueue.add(newJob);
            pump();
        } else {
            job.addListener(requestListener);
        }
        return requestListener;
    }

    /**
     * Allowed once; a second call throws IllegalAccessError even with an equal Config. The
     * stale-row scan goes to the worker handler and start follows from it, so nothing downloads
     * before that scan completes.
     */
    public final void setup(Config config) {
        Intrinsics.checkNotNullParameter(config, "config");
        if (this.config != null) {
            throw new IllegalAccessError("Downloader already config!");
        }
        this.config = config;
        AnrCollector.workerHandler().post(new Task(new CheckRef(this)));
    }

    /**
     * Runs the stale-row scan again on the worker handler. It only removes rows; jobs already
     * queued or running carry on.
     */
    public final void recheck() {
        AnrCollector.workerHandler().post(new Task(new CheckRef2(this)));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Holds the settings, the lazily built client and the on-demand dispatch thread;
     * dispatchThread and quitTask are read and changed only inside this object's synchronized
     * methods.
     */
    public static final class Config {
        public static final Companion COMPANION = new Companion(null);
        /**
         * Created on demand by getHandler and dropped by networkLoopUseless.
         */
        private TaskHandler dispatchThread;
        /**
         * The pending delayed quit. null means none is armed, and networkLoopUseless checks for
         * that before quitting.
         */
        private Cancellable quitTask;
        private final int threadCount;
        private final File downloadTo;
        private final String name;
        private final CallProvider okHttpClient;
        /**
         * Caches the createClient result, so the CallProvider is asked for a client only once per
         * Config.
         */
        private final Lazy clientLazy;

        public Config(int threadCount, File downloadTo, String name, CallProvider mOkhttp) {
            Intrinsics.checkNotNullParameter(downloadTo, "downloadTo");
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(mOkhttp, "mOkhttp");
            this.threadCount = threadCount;
            this.downloadTo = downloadTo;
            this.name = name;
            this.okHttpClient = mOkhttp;
            this.clientLazy = LazyKt.lazy(() -> createClient(this));
        }

        public static final void access$networkLoopUseless(Config config) {
            config.networkLoopUseless();
        }

        /**
         * Runs on the main handler after the delay set in scheduleQuit. If getHandler has cleared
         * quitTask in the meantime, it returns and keeps the thread; this covers a cancel that
         * arrives too late to stop the posted task. Otherwise it quits the thread and clears it,
         * so the next getHandler builds a new one.
         */
        private final synchronized void networkLoopUseless() {
            if (this.quitTask == null) {
                return;
            }
            String message = Intrinsics.stringPlus(this.name, "~ networkLoopUseless quit...");
            if (Logger.isLoggable("Downloader", 3)) {
                Logger.debug("Downloader", null, message);
            }
            this.quitTask = null;
            TaskHandler taskHandler = this.dispatchThread;
            if (taskHandler != null) {
                taskHandler.quit();
                this.dispatchThread = null;
            }
        }

        /**
         * Starts from a builder derived from the client that the CallProvider returns, adjusts it,
         * and builds once; clientLazy keeps the result.
         */
        private static final OkHttpClient createClient(Config config) {
            OkHttpClient.Builder builder = config.okHttpClient.call().newBuilder();
            builder.d().clear();
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            builder.b(20000L, timeUnit).e(20000L, timeUnit).f(20000L, timeUnit);
            OkHttpClient client = builder.build();
            Intrinsics.checkNotNull(client);
            return client;
        }

        public final File getDownloadTo() {
            return this.downloadTo;
        }

        public final String getName() {
            return this.name;
        }

        public final OkHttpClient getClient() {
            return (OkHttpClient) this.clientLazy.getValue();
        }

        /**
         * Compares only the constructor values, leaving out dispatchThread and quitTask, so
         * equality and hashCode stay the same as the thread comes and goes.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Config)) {
                return false;
            }
            Config config = (Config) other;
            if (this.threadCount != config.threadCount || !Intrinsics.areEqual(this.downloadTo, config.downloadTo) || !Intrinsics.areEqual(this.name, config.name) || !Intrinsics.areEqual(this.okHttpClient, config.okHttpClient)) {
                return false;
            }
            return true;
        }

        public final int getThreadCount() {
            return this.threadCount;
        }

        // Quits the dispatch thread if it stays unused for a while.
        public final synchronized void scheduleQuit() {
            // Cancels a quit that is already armed, so only the latest idle moment counts; the new
            // quit fires after 100000 ms (100 s) unless getHandler disarms it first.
            Cancellable cancellable = this.quitTask;
            if (cancellable != null) {
                cancellable.cancel();
            }
            TaskHandler handler = AnrCollector.mainHandler();
            this.quitTask = handler.postDelayed(new Task(new NetworkLoopUselessRef(this)), 100000L);
        }

        /**
         * Each caller that needs the dispatch thread first disarms any pending quit, then reuses
         * the thread or creates one named after the config with threadCount as the second
         * argument. Being synchronized keeps this from interleaving with networkLoopUseless.
         */
        public final synchronized TaskHandler getHandler() {
            Cancellable cancellable = this.quitTask;
            if (cancellable != null) {
                cancellable.cancel();
                this.quitTask = null;
            }
            TaskHandler taskHandler = this.dispatchThread;
            if (taskHandler != null) {
                return taskHandler;
            }
            taskHandler = TaskHandler.create(this.name, this.threadCount);
            this.dispatchThread = taskHandler;
            return taskHandler;
        }

        @Override
        public int hashCode() {
            return (((((((this.threadCount * 31) + this.downloadTo.hashCode()) * 31) + this.name.hashCode()) * 31) + this.okHttpClient.hashCode()));
        }

        @Override
        public String toString() {
            int i = this.threadCount;
            File file = this.downloadTo;
            String str = this.name;
            CallProvider callProvider = this.okHttpClient;
            return "Config(threadCount=" + i + ", downloadTo=" + file + ", name=" + str + ", mOkhttp=" + callProvider + ")";
        }

        public static final class Companion {
            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            private Companion() {
            }
        }
    }

    /**
     * Callbacks for one Request. onError's retrying flag is true when the policy accepted the
     * error and the job will run again, and false when the job has ended. onComplete delivers the
     * stored Resource2 for the finished file.
     */
    public interface Listener {
        void onError(Request request, Throwable error, boolean retrying, Tracker tracker);

        void onStart(Request request);

        void onProgress(Request request, long progress, long totalSize);

        void onComplete(Request request, Resource2 resource, Tracker tracker);
    }

    /**
     * Downloads one url for every listener attached to it. doRun posts findExistingResource to the
     * worker handler, and didGotResource then either completes at once or starts a NetworkLoader
     * on a "_tmp" file. The loader reports back through onResponse, onProgress, onMark and
     * onError, and a null error leads through finishLoad on the worker handler to didFinishLoad.
     * Every write to the shared resource field takes the job's lock.
     */
    static final class LoadJob extends Formatter implements DownloadTask.DownloadListener {
        public static final Companion COMPANION = new Companion(null);
        /**
         * The current NetworkLoader; it is cancelled and replaced whenever didGotResource starts a
         * new download.
         */
        private DownloadTask downloadTask;
        /**
         * Request info of the download in progress. onResponse compares against it to tell a
         * resumed download, whose row already exists, from a new one.
         */
        private DownloadTask.RequestInfo requestInfo;
        private Resource2 resource;
        private final Request request;
        private final Downloader downloader;
        private final RetryPolicy policy;
        private final String tag;
        private final ResourceDb resourceDb;
        private final TaskHandler workHandler;
        /**
         * Grown only on the main thread; the first entry's Request supplies saveTo and md5 for the
         * download.
         */
        private final ArrayList listeners;
        /**
         * Running it re-enters didGotResource with the current resource. A retried download
         * therefore resumes from the saved partial file, or starts over when no row was saved yet.
         */
        private final RetryJob retryJob;

        /**
         * Reads the downloader's config at construction, using its name as the log tag, and
         * resolves the resource database here, which may be what first opens it.
         */
        public LoadJob(Request request, Downloader mDownloader, RetryPolicy mPolicy) {
            super("LoadJob");
            Intrinsics.checkNotNullParameter(request, "request");
            Intrinsics.checkNotNullParameter(mDownloader, "mDownloader");
            Intrinsics.checkNotNullParameter(mPolicy, "mPolicy");
            this.request = request;
            this.downloader = mDownloader;
            this.policy = mPolicy;
            Config config = Downloader.access$getConfig$p(mDownloader);
            if (config == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mConfig");
                config = null;
            }
            this.tag = config.getName();
            this.resourceDb = Downloader.access$getResourceDb(mDownloader);
            this.workHandler = AnrCollector.workerHandler();
            this.listeners = new ArrayList<>(2);
            this.retryJob = new RetryJob("pkg", "LoadJob", "pkg-download", mPolicy) {
                @Override
                public void run() {
                    LoadJob job = LoadJob.this;
                    LoadJob.access$didGotResource(job, LoadJob.access$getResource$p(job), null);
                }
            };
        }

        // Picks the complete file for the url, or else the largest partial one, and removes the rest.
        private final Resource2 findExistingResource(String url) {
            List allResources = this.resourceDb.findByUrl(url);
            if (allResources.isEmpty()) {
                return null;
            }
            Resource2 best = null;
            for (Resource2 item : (List<Resource2>) allResources) {
                File file = new File(item.path);
                // A row is ignored when its file is missing or longer than the recorded size. A
                // size of 0 or less means the size is unknown and skips that length check.
                if (!file.exists() || item.size > 0L && file.length() > item.size) {
                    continue;
                }
                // Among partial files, the longest one on disk wins.
                if (StringsKt.endsWith(item.path, "_tmp", false)) {
                    if (best == null || file.length() > new File(best.path).length()) {
                        best = item;
                    }
                    continue;
                }
                // A non-temporary file whose length equals its known size ends the search at once;
                // non-temporary rows of unknown or shorter length are never chosen. Example: rows
                // a_tmp (300 bytes), b_tmp (500 bytes) and c (1000 of 1000 bytes), in that order,
                // pick a_tmp, then b_tmp, then c.
                if (item.size > 0L && file.length() == item.size) {
                    best = item;
                    break;
                }
            }
            // When nothing is usable, every row and file stays untouched and the caller starts a
            // fresh download.
            if (best == null) {
                return null;
            }
            // Every other row for this url, valid or not, is deleted from the database, and then
            // its file is removed; in the example, a_tmp and b_tmp go. Rows are compared by
            // identity with the chosen object.
            ArrayList toRemove = new ArrayList<>();
            Iterator it = allResources.iterator();
            while (it.hasNext()) {
                Object item = it.next();
                if (best == ((Resource2) item)) {
                    continue;
                }
                toRemove.add(item);
            }
            if (!toRemove.isEmpty()) {
                this.resourceDb.deleteAll(toRemove);
                for (Resource2 res : (ArrayList<Resource2>) toRemove) {
                    File file = new File(res.path);
                    if (file.exists()) {
                        // A failed delete is only logged at warn level, because the row is already
                        // gone.
                        if (file.delete()) {
                            String str = this.tag;
                            String message = "LoadJob~ delete " + file;
                            if (Logger.isLoggable(str, 2)) {
                                Logger.verbose(str, null, message);
                            }
                            continue;
                        }
                        String str = this.tag;
                        String message = "LoadJob~ can't delete " + file;
                        if (Logger.isLoggable(str, 5)) {
                            Logger.warn(str, null, message);
                        }
                    }
                }
            }
            return best;
        }

        /**
         * Callback for the finishLoad step posted by onError. A cancelled job drops the result.
         * Otherwise a stored error is rethrown unchecked; on success the job is removed, freeing
         * its slot, and then every listener gets onComplete with the renamed resource.
         */
        private final void didFinishLoad(Resource2 resource, Throwable error) {
            if (isCancelled()) {
                return;
            }
            setState(2);
            if (error != null) {
                throw sneakyThrow(error);
            }
            finish();
            markDone("resource ok");
            Downloader.access$removeJob(this.downloader, this);
            Intrinsics.checkNotNull(resource);
            Iterator listenerIt = this.listeners.iterator();
            Intrinsics.checkNotNullExpressionValue(listenerIt, "iterator(...)");
            while (listenerIt.hasNext()) {
                Object nl = listenerIt.next();
                Intrinsics.checkNotNullExpressionValue(nl, "next(...)");
                RequestListener rl = (RequestListener) nl;
                rl.getListener().onComplete(rl.getRequest(), resource, this.tracker);
            }
        }

        /**
         * Callback for the lookup posted by doRun, and also the body of retryJob. With no existing
         * row it starts a fresh download into a "_tmp" file; with a finished file it completes at
         * once; with a partial file it resumes using the saved etag. A cancelled job ignores the
         * call, and an error from the lookup is rethrown unchecked.
         */
        private final void didGotResource(Resource2 resource, Throwable throwable) {
            if (isCancelled()) {
                return;
            }
            setState(1);
            Config config = null;
            String message = "didGotResource:" + String.valueOf(resource != null ? Long.valueOf(resource.resourceId) : null);
            if (Logger.isLoggable("ddd", 6)) {
                Logger.error("ddd", null, message);
            }
            mark("did-got-resource-" + String.valueOf(resource != null ? Long.valueOf(resource.resourceId) : null));
            if (throwable != null) {
                throw sneakyThrow(throwable);
            }
            // A loader left from an earlier attempt is cancelled before a new one starts.
            if (resource == null) {
                DownloadTask task = this.downloadTask;
                if (task != null) {
                    task.cancel();
                }
                // saveTo comes from the first listener's request; when it is null, buildTempFile
                // picks a name from the url. Either way the download writes to that name plus
                // "_tmp" in the same folder, so /dl/abc becomes /dl/abc_tmp.
                File saveTo = ((RequestListener) this.listeners.get(0)).getRequest().getSaveTo();
                if (saveTo == null) {
                    Config current = Downloader.access$getConfig$p(this.downloader);
                    if (current == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mConfig");
                        current = null;
                    }
                    saveTo = buildTempFile(current.getDownloadTo(), this.request.getUrl());
                }
                String md5 = ((RequestListener) this.listeners.get(0)).getRequest().getMd5();
                String parent = saveTo.getParent();
                String tmpName = saveTo.getName() + "_tmp";
                File tmpFile = new File(parent, tmpName);
                String url = this.request.getUrl();
                // The empty etag marks a download that has nothing to resume from.
                DownloadTask.RequestInfo requestInfo = new DownloadTask.RequestInfo(url, "", tmpFile, md5);
                Object loaderCompanion = NetworkLoader.storageChecker;
                Config current = Downloader.access$getConfig$p(this.downloader);
                if (current == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mConfig");
                } else {
                    config = current;
                }
                NetworkLoader loader = new NetworkLoader(this, config);
                loader.download(requestInfo);
                // Recorded so that onResponse and later retries know which request is current.
                this.requestInfo = requestInfo;
                this.downloadTask = loader;
            } else {
                // A row whose path lacks "_tmp" is treated as a finished file, so listeners
                // complete without any network request.
                if (!StringsKt.endsWith(resource.path, "_tmp", false)) {
                    finish();
                    markDone("resource ok");
                    Downloader.access$removeJob(this.downloader, this);
                    Iterator listenerIt = this.listeners.iterator();
                    Intrinsics.checkNotNullExpressionValue(listenerIt, "iterator(...)");
                    while (listenerIt.hasNext()) {
                        Object nl = listenerIt.next();
                        Intrinsics.checkNotNullExpressionValue(nl, "next(...)");
                        RequestListener rl = (RequestListener) nl;
                        rl.getListener().onComplete(rl.getRequest(), resource, this.tracker);
                    }
                    return;
                }
                // Resume the partial download.
                String md52 = ((RequestListener) this.listeners.get(0)).getRequest().getMd5();
                File tmpFile2;
                if (StringsKt.endsWith(resource.path, "_tmp", false)) {
                    tmpFile2 = new File(resource.path);
                } else {
                    tmpFile2 = new File(resource.path + "_tmp");
                }
                String url = this.request.getUrl();
                String etag = resource.etag;
                // Reuses the row's path and etag, and stores this info and the resource before the
                // loader starts. onResponse then sees a matching request with a known row and
                // updates that row instead of adding another.
                DownloadTask.RequestInfo info = this.requestInfo = new DownloadTask.RequestInfo(url, etag, tmpFile2, md52);
                synchronized (this) {
                    this.resource = resource;
                }
                DownloadTask task = this.downloadTask;
                if (task != null) {
                    task.cancel();
                }
                Object loaderCompanion = NetworkLoader.storageChecker;
                Config current = Downloader.access$getConfig$p(this.downloader);
                if (current == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mConfig");
                } else {
                    config = current;
                }
                NetworkLoader loader = new NetworkLoader(this, config);
                loader.download(info);
                this.downloadTask = loader;
            }
        }

        // Renames the finished temporary file to its final name and stores it.
        private final Resource2 finishLoad(Resource2 source) {
            String saveTo = source.path;
            if (StringsKt.endsWith(saveTo, "_tmp", false)) {
                File saveToFile = new File(saveTo);
                String parent = saveToFile.getParent();
                String name = saveToFile.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                // Every "_tmp" in the name is removed, so abc_tmp becomes abc, and the row's path
                // switches to that name.
                File dest = new File(parent, StringsKt.replace(name, "_tmp", "", false));
                saveToFile.renameTo(dest);
                saveTo = dest.getPath();
            }
            // An unknown size (0 or less) is replaced by the final file's length: a 2048-byte file
            // recorded with size 0 is saved with size 2048. A known size is kept.
            long size = source.size;
            Resource2 result = Resource2.copy$default(source, 0L, null, null, saveTo, size <= 0L ? new File(saveTo).length() : size, null, null, null, 231, null);
            // Runs on the worker handler; the copy returned here is what didFinishLoad hands to
            // listeners.
            this.resourceDb.save(result);
            return result;
        }

        /**
         * Names the file md5(first half of url) + "-" + md5(rest), so one url always maps to the
         * same file. For a 9-character url the halves are characters 0–3 and 4–8, because
         * url.length() / 2 rounds down.
         */
        private final File buildTempFile(File downloadTo, String url) {
            StringBuilder sb = new StringBuilder();
            String substring = url.substring(0, url.length() / 2);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            sb.append(AppUtils.md5$default(substring, false, 2, null));
            sb.append('-');
            String substring2 = url.substring(url.length() / 2);
            Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
            sb.append(AppUtils.md5$default(substring2, false, 2, null));
            return new File(downloadTo, sb.toString());
        }

        /**
         * Synchronized reader that pairs with the locked writes to resource.
         */
        private final synchronized Resource2 getResource() {
            return this.resource;
        }

        /**
         * Worker-side half of a new-row response. The previous row, if any, is deleted before the
         * new one is saved, and then the in-memory resource is replaced by the object that save
         * returned, so later updates start from the stored version.
         */
        private static final Unit storeResource(Resource2 old, LoadJob job, Resource2 created) {
            if (old != null) {
                job.resourceDb.delete(old);
            }
            Resource2 saved = job.resourceDb.save(created);
            synchronized (job) {
                job.resource = saved;
            }
            return Unit.INSTANCE;
        }

        /**
         * Worker-side half of a resumed response. It copies whatever resource holds when it runs,
         * adds the response's total and md5, and saves the copy; onResponse posts it only after
         * seeing a non-null resource.
         */
        private static final Resource2 updateResource(LoadJob job, DownloadTask.ResponseInfo response) {
            Resource2 current = job.getResource();
            Intrinsics.checkNotNull(current);
            Resource2 updated = Resource2.copy$default(current, 0L, null, null, null, response.getTotal(), response.getMd5(), null, null, 207, null);
            return job.resourceDb.save(updated);
        }

        public static final Resource2 access$checkAndGetResource(LoadJob job, String url) {
            return job.findExistingResource(url);
        }

        public static final void access$didFinishLoad(LoadJob job, Resource2 resource, Throwable error) {
            job.didFinishLoad(resource, error);
        }

        public static final void access$didGotResource(LoadJob job, Resource2 resource, Throwable error) {
            job.didGotResource(resource, error);
        }

        public static final Resource2 access$finishLoad(LoadJob job, Resource2 resource) {
            return job.finishLoad(resource);
        }

        public static final Resource2 access$getResource$p(LoadJob job) {
            return job.resource;
        }

        public final Request getRequest() {
            return this.request;
        }

        public final RetryJob getRetryJob() {
            return this.retryJob;
        }

        /**
         * Forwards the loader's marks into this job's tracking.
         */
        @Override
        public void onMark(String mark) {
            Intrinsics.checkNotNullParameter(mark, "mark");
            mark(mark);
        }

        /**
         * The loader calls this for both failure and success; a null error means the download
         * finished. On failure the shared policy decides. An accepted retry tells listeners
         * retrying=true and keeps the job in its slot, while a refused one ends the job, frees the
         * slot and reports retrying=false.
         */
        @Override
        public void onError(IOException error) {
            if (isCancelled()) {
                return;
            }
            if (error != null) {
                this.policy.reset(this.retryJob, false);
                if (this.policy.retry(this.retryJob, error)) {
                    Iterator listenerIt = this.listeners.iterator();
                    Intrinsics.checkNotNullExpressionValue(listenerIt, "iterator(...)");
                    while (listenerIt.hasNext()) {
                        Object nl = listenerIt.next();
                        Intrinsics.checkNotNullExpressionValue(nl, "next(...)");
                        RequestListener rl = (RequestListener) nl;
                        rl.getListener().onError(rl.getRequest(), error, true, this.tracker);
                    }
                    return;
                }
                finish();
                // A null message is recorded as the text "null".
                markFailed(String.valueOf(error.getMessage()));
                Downloader.access$removeJob(this.downloader, this);
                Iterator listenerIt2 = this.listeners.iterator();
                Intrinsics.checkNotNullExpressionValue(listenerIt2, "iterator(...)");
                while (listenerIt2.hasNext()) {
                    Object nl2 = listenerIt2.next();
                    Intrinsics.checkNotNullExpressionValue(nl2, "next(...)");
                    RequestListener rl2 = (RequestListener) nl2;
                    rl2.getListener().onError(rl2.getRequest(), error, false, this.tracker);
                }
                return;
            }
            // Success moves on to finishLoad on the worker handler, with didFinishLoad as the
            // callback; phase 2 here pairs with setState(2) there.
            Resource2 current = getResource();
            Intrinsics.checkNotNull(current);
            Deferred deferred = new DeferredBuilder(new FinishLoadRef(this), current).withCallback(new DidFinishLoadRef(this));
            startDeferred(2, deferred);
            this.workHandler.post(deferred);
        }

        /**
         * Makes the in-memory resource match the server's answer at once and leaves the database
         * write to the worker handler.
         */
        @Override
        public void onResponse(DownloadTask.ResponseInfo response) {
            Intrinsics.checkNotNullParameter(response, "response");
            // A matching request info plus an existing row means a resumed download. The row
            // changes only when its size is unknown, its md5 is empty, or the server's md5
            // differs; a row with size 1000 and the same md5 as the response stays as it is.
            if (Intrinsics.areEqual(response.getRequest(), this.requestInfo) && this.resource != null) {
                Resource2 old = getResource();
                Intrinsics.checkNotNull(old);
                if (old.size <= 0L || old.md5.length() == 0 || !Intrinsics.areEqual(old.md5, response.getMd5())) {
                    synchronized (this) {
                        this.resource = Resource2.copy$default(old, 0L, null, null, null, 0L, response.getMd5(), null, null, 223, null);
                    }
                    LoadJob job = this;
                    Function0 update = () -> updateResource(job, response);
                    this.workHandler.post(new Task(update));
                }
            } else {
                // Otherwise the response starts a new row with id 0, built from the response. The
                // replaced resource is captured first so storeResource can delete its row.
                this.requestInfo = response.getRequest();
                Resource2 old2 = getResource();
                String url = response.getRequest().getUrl();
                String etag = response.getEtag();
                String path = response.getRequest().getFile().getPath();
                Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
                Resource2 created = new Resource2(0L, url, etag, path, response.getTotal(), response.getMd5(), response.getMime(), response.getEncoding());
                synchronized (this) {
                    this.resource = created;
                }
                LoadJob job = this;
                Function0 store = () -> storeResource(old2, job, created);
                this.workHandler.post(new Task(store));
            }
        }

        @Override
        public void onProgress(long progress, long totalSize) {
            // Relays the loader's counts unchanged to every listener, each with its own Request.
            Iterator listenerIt = this.listeners.iterator();
            Intrinsics.checkNotNullExpressionValue(listenerIt, "iterator(...)");
            while (listenerIt.hasNext()) {
                Object nl = listenerIt.next();
                Intrinsics.checkNotNullExpressionValue(nl, "next(...)");
                RequestListener rl = (RequestListener) nl;
                rl.getListener().onProgress(rl.getRequest(), progress, totalSize);
            }
        }

        @Override
        protected void doRun() {
            // Posts the lookup of existing rows to the worker handler, with didGotResource as the
            // callback, then tells the listeners present now that the job has started; onStart can
            // therefore arrive before the lookup finishes.
            Deferred deferred = new DeferredBuilder(new CheckAndGetResourceRef(this), this.request.getUrl()).withCallback(new DidGotResourceRef(this));
            startDeferred(1, deferred);
            this.workHandler.post(deferred);
            Iterator listenerIt = this.listeners.iterator();
            Intrinsics.checkNotNullExpressionValue(listenerIt, "iterator(...)");
            while (listenerIt.hasNext()) {
                Object nl = listenerIt.next();
                Intrinsics.checkNotNullExpressionValue(nl, "next(...)");
                RequestListener rl = (RequestListener) nl;
                rl.getListener().onStart(rl.getRequest());
            }
        }

        public final void addListener(RequestListener request) {
            Intrinsics.checkNotNullParameter(request, "request");
            // Only the main thread may add listeners, because the ArrayList has no lock of its
            // own.
            AppUtils.assertMainThread();
            this.listeners.add(request);
        }

        // Rethrows a checked throwable without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is unchecked, so no type check happens at run time and the original
            // throwable propagates unchanged. Callers write throw sneakyThrow(x) so that the line
            // reads as a throw and needs nothing after it.
            throw (T) thrown;
        }

        public static final class Companion {
            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            private Companion() {
            }
        }
    }

    /**
     * Handle returned by load that pairs one caller's Request with its Listener. A job notifies
     * each pair with that pair's own Request, so a caller that joined an existing job still sees
     * its own request object.
     */
    public static final class RequestListener {
        private final Request request;
        private final Listener listener;

        public RequestListener(Request request, Listener listener) {
            Intrinsics.checkNotNullParameter(request, "request");
            Intrinsics.checkNotNullParameter(listener, "listener");
            this.request = request;
            this.listener = listener;
        }

        public final Listener getListener() {
            return this.listener;
        }

        public final Request getRequest() {
            return this.request;
        }
    }

    /**
     * Base for listeners that only care about the outcome: onStart and onProgress do nothing,
     * leaving onError and onComplete to subclasses.
     */
    public abstract static class SimpleListener implements Listener {
        @Override
        public void onStart(Request request) {
            Intrinsics.checkNotNullParameter(request, "request");
        }

        @Override
        public void onProgress(Request request, long progress, long totalSize) {
            Intrinsics.checkNotNullParameter(request, "request");
        }
    }
}
