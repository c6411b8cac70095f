/*
 * Base class for download jobs, which subclasses run through execute(). It gives them shared
 * helpers to parse Content-Type and Content-Range headers and to report results to a
 * DownloadListener. Progress, response and error callbacks go through the FileInfo handler
 * captured at construction: when the caller is already on that handler they run at once, otherwise
 * they are wrapped in a Job and posted. A canceled flag guarded by this object's lock links the
 * parts: cancel() and handleError set it, and every posted callback checks it when it runs.
 * ResponseInfo, RequestInfo and Range are value holders passed through these helpers.
 */
package download;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import logcollect.AnrCollector;

import service.Logger;

import task.FileInfo;
import task.Job;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class DownloadTask {
    private final DownloadListener mListener;
    private final Downloader.Config config;
    /**
     * Handler taken from AnrCollector when the task is built; callbacks run directly when
     * FileInfo.current() equals it, and are posted to it as Jobs otherwise.
     */
    private final FileInfo handler;
    /**
     * Read and written under this object's monitor; nothing here resets it to false once set.
     */
    private boolean canceled;
    /**
     * Elapsed-realtime millis of the last progress report; the -1 start lets the first report
     * through the 500 ms throttle.
     */
    private long lastReportTime;
    /**
     * Matches values such as "bytes 200-999/1000"; each digit group may match empty text, which
     * parseContentRange turns into -1.
     */
    private static final Pattern contentRangePattern = Pattern.compile("bytes (\\d*)-(\\d*)/(\\d*)");
    public static final DownloadTask.Companion Companion = new DownloadTask.Companion(null);

    public DownloadTask(DownloadListener mListener, Downloader.Config config) {
        super();
        this.mListener = mListener;
        this.config = config;
        lastReportTime = -1L;
        this.handler = AnrCollector.getHandler();
    }

    /**
     * cancel() also calls this after setting the flag, so an implementation can be entered again
     * with isCanceled() already true.
     */
    public abstract void execute();

    /**
     * Only the first call sets the flag and re-enters execute(); later calls return at once
     * because the check and the set happen under the same lock.
     */
    public final void cancel() {
        synchronized (this) {
            if (this.canceled) {
                return;
            }

            this.canceled = true;
        }

        this.execute();
    }

    /**
     * Pulls the charset parameter out of a Content-Type value, e.g. "text/html; charset= UTF-8
     * ;q=1" gives "UTF-8"; an empty header or one without charset= gives an empty string.
     */
    protected final String getCharset(String contentType) {
        if (contentType.length() != 0) {
            String key = "charset=";
            if (contentType.contains(key)) {
                int offset = contentType.indexOf(key);
                if (offset == -1) {
                    return "";
                }

                // skip past "charset="
                int position = offset + 8;
                // The value runs to the next ';', or to the end of the header if there is none.
                String value = contentType.substring(position);
                int paramEnd = value.indexOf(';');
                if (paramEnd != -1) {
                    value = value.substring(0, paramEnd);
                }
                int start = 0;
                int end = value.length() - 1;
                boolean startFound = false;

                // trim leading and trailing whitespace
                while (start <= end) {
                    // Any char at or below the space code counts as whitespace, including tabs and
                    // control chars; the loop first advances start, then walks end back.
                    boolean isSpace = value.charAt(!startFound ? start : end) <= ' ';
                    if (!startFound) {
                        if (!isSpace) {
                            startFound = true;
                        } else {
                            ++start;
                        }
                    } else {
                        if (!isSpace) {
                            break;
                        }

                        --end;
                    }
                }

                // If value is all whitespace, start ends at end + 1 and subSequence returns an
                // empty string.
                return value.subSequence(start, end + 1).toString();
            }
        }

        return "";
    }

    public final Downloader.Config getConfig() {
        return this.config;
    }

    protected final synchronized boolean isCanceled() {
        return this.canceled;
    }

    /**
     * Returns the media type without parameters, e.g. "text/html; charset=utf-8" gives
     * "text/html"; a value without ';' is returned unchanged.
     */
    protected final String stripParams(String contentType) {
        String result;
        if (contentType.length() == 0) {
            result = "";
        } else {
            int offset = contentType.indexOf(';');
            result = contentType;
            if (offset != -1) {
                result = contentType.substring(0, offset);
            }
        }

        return result;
    }

    /**
     * Forwards the mark on the calling thread, without going through the handler.
     */
    protected final void logMark(String mark) {
        this.mListener.onMark(mark);
    }

    /**
     * Reports an I/O failure unless the task is already canceled, then sets the flag so that later
     * posted progress and response callbacks are skipped.
     */
    protected final void handleError(final IOException e) {
        if (Objects.equals(FileInfo.current(), this.handler)) {
            // An error that arrives after cancel() is not passed to the listener.
            if (!this.isCanceled()) {
                this.mListener.onError(e);
            }

            synchronized (this) {
                this.canceled = true;
            }
        } else {
            // Off the handler thread the same check and set go into a Job, so the cancel state is
            // read when the Job runs, not when the error was caught.
            Function0<Unit> runnable = () -> {
                if (!isCanceled()) {
                    mListener.onError(e);
                }

                synchronized (this) {
                    canceled = true;
                }
                return Unit.INSTANCE;
            };
            this.handler.postTask(new Job(runnable));
        }
    }

    // Progress is reported at most every 500 ms.
    protected final void reportProgress(final long offset, final long total) {
        long now = SystemClock.elapsedRealtime();
        // With calls at 1000, 1200 and 1600 ms only 1000 and 1600 pass, since 1200 - 1000 is under
        // 500; the offsets of skipped calls are not reported.
        if (now - lastReportTime >= 500L) {
            lastReportTime = now;
            // The mark goes out on the calling thread for every report that passes the throttle,
            // before the handler check.
            this.mListener.onMark("progress-" + total + "-" + offset);
            if (Objects.equals(FileInfo.current(), this.handler)) {
                // This direct path calls onProgress without checking isCanceled(); the posted path
                // goes through notifyProgress, which does check it.
                this.mListener.onProgress(offset, total);
            } else {
                Function0<Unit> runnable = () -> {
                    notifyProgress(offset, total);
                    return Unit.INSTANCE;
                };
                this.handler.postTask(new Job(runnable));
            }
        }
    }

    /**
     * Runs inside the posted Job and drops the update if the task was canceled between posting and
     * running.
     */
    private final void notifyProgress(long offset, long total) {
        if (!this.isCanceled()) {
            this.mListener.onProgress(offset, total);
        }
    }

    /**
     * Delivers the response the same way reportProgress delivers progress, but without throttling;
     * the posted Job skips it once the task is canceled.
     */
    protected final void reportResponse(final ResponseInfo response) {
        if (Objects.equals(FileInfo.current(), this.handler)) {
            this.mListener.onResponse(response);
        } else {
            Function0<Unit> runnable = () -> {
                if (!isCanceled()) {
                    mListener.onResponse(response);
                }

                return Unit.INSTANCE;
            };
            this.handler.postTask(new Job(runnable));
        }
    }

    protected final DownloadTask.Range parseContentRange(String header) {
        Matcher matcher = contentRangePattern.matcher(header);
        String message = "match: " + header;
        if (Logger.isLoggable("ddd", 6)) {
            Logger.error("ddd", null, message);
        }

        // find() searches anywhere in the header, so text before "bytes" is tolerated.
        if (matcher.find() && matcher.groupCount() == 3) {
            // values that can't be parsed stay -1
            String group = matcher.group(1);
            // e.g. "bytes -/1000" yields Range(-1, -1, 1000), and digits beyond the long range
            // also give -1.
            long start = -1L;

            try {
                start = Long.parseLong(group);
            } catch (NumberFormatException e) {
            }

            group = matcher.group(2);
            long to = -1L;

            try {
                to = Long.parseLong(group);
            } catch (NumberFormatException e) {
            }

            group = matcher.group(3);
            long total = -1L;

            try {
                total = Long.parseLong(group);
            } catch (NumberFormatException e) {
            }

            String values = start + ", " + to + ", " + total;
            if (Logger.isLoggable("ddd", 6)) {
                Logger.error("ddd", null, values);
            }

            return new DownloadTask.Range(start, to, total);
        } else {
            return new DownloadTask.Range(-1L, -1L, -1L);
        }
    }

    /**
     * Carries the request together with the etag, mime, encoding, offset, total and md5 values
     * passed to DownloadListener.onResponse; fields are fixed at construction.
     */
    public static final class ResponseInfo {
        private final DownloadTask.RequestInfo request;
        private final String etag;
        private final String mime;
        private final String encoding;
        private final long offset;
        private final long total;
        private final String md5;

        public ResponseInfo(DownloadTask.RequestInfo request, String etag, String mime, String encoding, long offset, long total, String md5) {
            super();
            this.request = request;
            this.etag = etag;
            this.mime = mime;
            this.encoding = encoding;
            this.offset = offset;
            this.total = total;
            this.md5 = md5;
        }

        public final DownloadTask.RequestInfo getRequest() {
            return this.request;
        }

        public final String getEtag() {
            return this.etag;
        }

        public final String getMime() {
            return this.mime;
        }

        public final String getEncoding() {
            return this.encoding;
        }

        public final long getTotal() {
            return this.total;
        }

        public final String getMd5() {
            return this.md5;
        }

        /**
         * Builds a new instance from the arguments and leaves the receiver unchanged.
         */
        public final DownloadTask.ResponseInfo copy(DownloadTask.RequestInfo request, String etag, String mime, String encoding, long offset, long total, String md5) {
            return new DownloadTask.ResponseInfo(request, etag, mime, encoding, offset, total, md5);
        }

        // Each set bit in the mask keeps the matching field of the given info.
        public static DownloadTask.ResponseInfo copy$default(DownloadTask.ResponseInfo info, DownloadTask.RequestInfo request, String etag, String mime, String encoding, long offset, long total, String md5, int mask, Object marker) {
            // Bits follow constructor order, 1 for request up to 64 for md5; mask 34 (2 + 32)
            // takes etag and total from info and the rest from the arguments, and marker is not
            // read.
            if ((mask & 1) != 0) {
                request = info.request;
            }

            if ((mask & 2) != 0) {
                etag = info.etag;
            }

            if ((mask & 4) != 0) {
                mime = info.mime;
            }

            if ((mask & 8) != 0) {
                encoding = info.encoding;
            }

            if ((mask & 16) != 0) {
                offset = info.offset;
            }

            if ((mask & 32) != 0) {
                total = info.total;
            }

            if ((mask & 64) != 0) {
                md5 = info.md5;
            }

            return info.copy(request, etag, mime, encoding, offset, total, md5);
        }

        @Override
        public String toString() {
            return new StringBuilder().append("ResponseInfo(request=").append(this.request).append(", etag=").append(this.etag).append(", mime=").append(this.mime).append(", encoding=").append(this.encoding).append(", offset=").append(this.offset).append(", total=").append(this.total).append(", md5=").append(this.md5).append(")").toString();
        }

        @Override
        public int hashCode() {
            // Folds the fields with multiplier 31 in constructor order, covering the same seven
            // fields that equals compares.
            int result = this.request.hashCode();
            result = result * 31 + this.etag.hashCode();
            result = result * 31 + this.mime.hashCode();
            result = result * 31 + this.encoding.hashCode();
            result = result * 31 + Long.hashCode(this.offset);
            result = result * 31 + Long.hashCode(this.total);
            result = result * 31 + this.md5.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object other) {
            // Equal when all seven fields match: request and strings by equals, offset and total
            // by value.
            if (this == other) {
                return true;
            } else if (!(other instanceof DownloadTask.ResponseInfo)) {
                return false;
            } else {
                DownloadTask.ResponseInfo info = (DownloadTask.ResponseInfo) other;
                if (!Objects.equals(this.request, info.request)) {
                    return false;
                } else if (!Objects.equals(this.etag, info.etag)) {
                    return false;
                } else if (!Objects.equals(this.mime, info.mime)) {
                    return false;
                } else if (!Objects.equals(this.encoding, info.encoding)) {
                    return false;
                } else if (this.offset != info.offset) {
                    return false;
                } else if (this.total != info.total) {
                    return false;
                } else {
                    return Objects.equals(this.md5, info.md5);
                }
            }
        }
    }

    /**
     * Holds the url, etagOrModify string, target File and md5 of a request; two instances are
     * equal when all four match.
     */
    public static final class RequestInfo {
        private final String url;
        private final String etagOrModify;
        private final File file;
        private final String md5;
        public static final DownloadTask.RequestInfo.Companion Companion = new DownloadTask.RequestInfo.Companion(null);

        public RequestInfo(String url, String etagOrModify, File file, String md5) {
            super();
            this.url = url;
            this.etagOrModify = etagOrModify;
            this.file = file;
            this.md5 = md5;
        }

        public final String getUrl() {
            return this.url;
        }

        public final String getEtagOrModify() {
            return this.etagOrModify;
        }

        public final File getFile() {
            return this.file;
        }

        public final String getMd5() {
            return this.md5;
        }

        /**
         * Uses only its arguments, not the fields, and a non-null etag wins: ("abc", "x") gives
         * "etag-abc", (null, "x") gives "last-x" and (null, null) gives an empty string.
         */
        public final String makeValidator(String etag, String mime) {
            String empty = "";
            if (etag != null) {
                return "etag-" + etag;
            } else {
                return mime != null ? "last-" + mime : empty;
            }
        }

        @Override
        public String toString() {
            return (new StringBuilder()).append("RequestInfo(url=").append(this.url).append(", etagOrModify=").append(this.etagOrModify).append(", file=").append(this.file).append(", md5=").append(this.md5).append(")").toString();
        }

        @Override
        public int hashCode() {
            int result = this.url.hashCode();
            result = result * 31 + this.etagOrModify.hashCode();
            result = result * 31 + this.file.hashCode();
            result = result * 31 + this.md5.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof DownloadTask.RequestInfo)) {
                return false;
            } else {
                DownloadTask.RequestInfo info = (DownloadTask.RequestInfo) other;
                if (!Objects.equals(this.url, info.url)) {
                    return false;
                } else if (!Objects.equals(this.etagOrModify, info.etagOrModify)) {
                    return false;
                } else if (!Objects.equals(this.file, info.file)) {
                    return false;
                } else {
                    return Objects.equals(this.md5, info.md5);
                }
            }
        }

        /**
         * Empty holder; the constructor taking a DefaultConstructorMarker only delegates to the
         * private one.
         */
        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * onMark runs on the reporting thread; the other three run directly on the handler or are
     * posted to it when the caller is on another thread.
     */
    public interface DownloadListener {
        void onProgress(long offset, long total);

        void onResponse(DownloadTask.ResponseInfo response);

        void onError(IOException e);

        void onMark(String mark);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Content-Range values in header order: first byte, last byte and full size, each -1 when
     * absent or not parseable.
     */
    public static final class Range {
        private final long start;
        private final long limit;
        private final long size;

        public Range(long start, long limit, long size) {
            super();
            this.start = start;
            this.limit = limit;
            this.size = size;
        }

        public final long getStart() {
            return this.start;
        }

        public final long getSize() {
            return this.size;
        }

        @Override
        public String toString() {
            return "Range(start=" + this.start + ", limit=" + this.limit + ", size=" + this.size + ')';
        }

        @Override
        public int hashCode() {
            // Hash and equals cover all three values, including limit, which has no getter.
            int result = Long.hashCode(this.start);
            result = result * 31 + Long.hashCode(this.limit);
            result = result * 31 + Long.hashCode(this.size);
            return result;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof DownloadTask.Range)) {
                return false;
            } else {
                DownloadTask.Range range = (DownloadTask.Range) other;
                if (this.start != range.start) {
                    return false;
                } else if (this.limit != range.limit) {
                    return false;
                } else {
                    return this.size == range.size;
                }
            }
        }
    }
}
