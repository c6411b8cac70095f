/*
 * Downloads a request's URL into its local file with OkHttp. When the file already has bytes, it
 * resumes after them with a Range header. download posts a FunctionTask to the config's handler,
 * and that task reaches downloadImpl through DownloadCallback. downloadImpl branches on the status
 * code, reports ResponseInfo before and after writing the body, and checks the file's MD5. It ends
 * with handleError(null) on success or with an exception on failure. Several mismatch cases delete
 * the file and call downloadImpl again. The in-flight Call is kept in a field so that releaseCall
 * and abortIfCancelled can cancel it.
 */
package download;


import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import service.IoUtils;
import task.FunctionTask;

import android.os.StatFs;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

public final class NetworkLoader extends DownloadTask {

    /**
     * Thrown when a full download's hash differs from the expected md5. It is an IOException, so
     * downloadImpl's catch block passes it to handleError.
     */
    public static final class Md5MismatchException extends IOException {
        public Md5MismatchException(final String message) {
            super(message);
        }
    }

    /**
     * Carries the status code and request for responses that end the download, namely non-2xx
     * codes and unhandled 2xx codes. It has no message text.
     */
    public static final class HttpException extends IOException {
        private final int statusCode;
        private final RequestInfo request;

        public HttpException(final int statusCode, final RequestInfo request) {
            super();
            this.statusCode = statusCode;
            this.request = request;
        }
    }

    public static final class StorageChecker {
        private StorageChecker() {
        }

        /**
         * Free space is available blocks times block size. For example, 1000 blocks of 4096 bytes
         * gives 4,096,000. Any failure returns -1, which is below writeToFile's 100 MB floor, so
         * an unreadable StatFs aborts the write.
         */
        public long availableBytes(final File file) {
            try {
                final StatFs statFs = new StatFs(file.getAbsolutePath());
                return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            } catch (Throwable ignore) {
                return -1L;
            }
        }
    }

    /**
     * Holds no state, so every loader shares this one instance.
     */
    public static final NetworkLoader.StorageChecker storageChecker = new NetworkLoader.StorageChecker();

    /**
     * Set just before the blocking execute, so a cancellation can abort a request still in
     * progress. releaseCall clears it.
     */
    private Call call;

    public NetworkLoader(final DownloadTask.DownloadListener listener, final Downloader.Config config) {
        super(listener, config);
    }

    /**
     * downloadImpl is private, so DownloadCallback reaches it through this static entry.
     */
    public static void runDownload(final NetworkLoader loader, final RequestInfo request) {
        loader.downloadImpl(request);
    }

    /**
     * Nothing runs here; the work starts only through download.
     */
    @Override
    public void execute() {
        // DO NOTHING;
    }

    /**
     * Nothing is fetched on the calling thread. The FunctionTask calls downloadImpl through
     * DownloadCallback when the handler runs it.
     */
    public void download(final DownloadTask.RequestInfo request) {
        final FunctionTask fileInfo = new FunctionTask(new DownloadCallback(this), request);
        final FunctionTask runnable = (FunctionTask) this.getConfig().getHandler().postTask(fileInfo);
    }

    /**
     * Writes at writeOffset through RandomAccessFile, so a resumed download appends after the
     * bytes already on disk. It creates missing parent directories and the file itself. On
     * cancellation it returns quietly and leaves a partial file.
     */
    private void writeToFile(
        final Response response,
        final File file,
        long writeOffset,
        final long writeLimit
    ) throws IOException {
        // Starting at 0 means the first chunk triggers a space check once uptime passes 5 seconds.
        long lastCheck = 0;
        InputStream inputStream = null;
        RandomAccessFile fos = null;
        try {
            final ResponseBody body = response.body();
            inputStream = body.byteStream();
            final File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                // noinspection ResultOfMethodCallIgnored
                parentFile.mkdirs();
            }
            if (!file.exists()) {
                // noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            }
            fos = new RandomAccessFile(file, "rw");
            // For a 200 response the offset is 0 on a freshly deleted file. For a 206 response it
            // is the range start, which downloadImpl has already matched to the file length.
            fos.seek(writeOffset);
            final byte[] data = new byte[1024 * 4];
            while (true) {
                final int read = inputStream.read(data);
                if (read < 0) {
                    break;
                }
                // The check comes after the read and before the write, so the chunk just read is
                // dropped on cancellation.
                if (abortIfCancelled()) {
                    return;
                }

                final long current = SystemClock.uptimeMillis();

                // Limits StatFs calls to one per 5000 ms. Example: after a check at 12000 ms, the
                // next check happens on the first chunk after 17000 ms.
                if (current - lastCheck > 5000) {
                    lastCheck = current;
                    final long available = storageChecker.availableBytes(file);
                    // 100MB
                    if (available < 100 * 1024 * 1024) {
                        // This exception leaves writeToFile and reaches downloadImpl's catch
                        // block, which releases the call and calls handleError.
                        throw new IOException("No enough space left: " + available);
                    }
                }

                fos.write(data, 0, read);
                writeOffset += read;
                // Progress is the absolute file position, not the bytes read in this call.
                // Example: resuming at 1000 and reading 4096 reports 5096 against the caller's
                // limit.
                reportProgress(writeOffset, writeLimit);
            }
        } finally {
            // sync flushes the written bytes to storage before closing. The inner finally still
            // closes both streams if sync throws.
            try {
                if (fos != null) {
                    fos.getFD().sync();
                }
            } finally {
                IoUtils.closeQuietly(fos);
                IoUtils.closeQuietly(inputStream);
            }
        }
    }

    private void downloadImpl(final RequestInfo request) {

        // A task cancelled before it ran makes no request at all.
        if (isCanceled()) {
            return;
        }

        logMark("network-loader-check");

        try {
            final Request.Builder builder = new Request.Builder();

            builder.url(request.getUrl());

            builder.get();

            // Example: a 5000-byte file sends "bytes=5000-". A missing or empty file has length 0
            // and gets a plain full request.
            if (request.getFile().length() > 0) {
                builder.header("Range", "bytes=" + request.getFile().length() + '-');
                logMark("resume-load-" + request.getFile().length());
            }

            final Call call = this.getConfig().getClient().newCall(builder.build());
            // Stored before execute so that releaseCall, called from a cancellation, can abort the
            // blocking request.
            this.call = call;
            final Response response = call.execute();

            // Checked after execute returns because cancellation may have happened while waiting
            // for headers.
            if (abortIfCancelled()) {
                return;
            }

            final int code = response.code();

            logMark("network-loader-connected-" + code);

            String etag = getHeader(response, "ETag");
            String lastModify = getHeader(response, "Last-Modified");
            final long expires = getDateHeader(response, "Expires", -1);
            final long date = getDateHeader(response, "Date", -1);

            // consider etag/lastModify unreliable if expires <= date
            if (1 <= expires && expires <= date) {
                // Example: Expires 1000 and Date 2000 drop both validators, so makeValidator gets
                // nulls. A missing or unparsable Expires is -1 and skips this step.
                etag = null;
                lastModify = null;
            }

            // This value is stored in every ResponseInfo. The 206 branch compares it with the
            // request's stored validator to decide whether resuming is allowed.
            final String etagOrModifyNew = request.makeValidator(etag, lastModify);

            final ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("body is null");
            }

            final String responseBodyMime;
            final String responseBodyEncoding;
            final long responseBodyLength;

            {
                final String contentTypeHeader = getHeader(response, "Content-Type");
                final String contentType = contentTypeHeader != null ? contentTypeHeader : "";
                responseBodyMime = stripParams(contentType);
                responseBodyEncoding = getCharset(contentType);
                // OkHttp reports -1 when the length is unknown, and that value is passed on as the
                // response length.
                responseBodyLength = responseBody.contentLength();
            }

            if (code == 304) {
                // 304{

                this.releaseCall();

                // 304 is accepted only when a non-empty local file exists. The file length is
                // reported as the current size, and the request's own md5 is kept.
                if (request.getFile().exists() && request.getFile().length() > 0) {

                    // not modified: the local file is still valid
                    final ResponseInfo responseInfo = new ResponseInfo(
                            request,
                        etagOrModifyNew,
                        responseBodyMime,
                        responseBodyEncoding,
                        request.getFile().length(),
                        responseBodyLength,
                        request.getMd5()
                    );

                    logMark("network-loader-304");
                    reportResponse(responseInfo);

                    // A null error is how this loader ends a successful download.
                    handleError(null);

                    return;
                }

                // Without a usable local file, the 304 is useless. After deleting, the file length
                // is 0, so the retry sends no Range header.
                request.getFile().delete();

                downloadImpl(request);

                return;
                // }
            } else

            if (code == 416) {
                // 416 Request Range Not Satisfiable
                this.logMark("network-loader-416-range-not-satisfiable");

                // 416 means the file's length lies past the server's end, so the partial file is
                // discarded. The retry starts from byte 0.
                this.releaseCall();

                request.getFile().delete();

                this.downloadImpl(request);

            } else

            if ((code / 100) != 2) {
                // Any other non-2xx code ends the download with HttpException and no retry.
                this.releaseCall();
                logMark("network-loader-" + code);
                handleError(new NetworkLoader.HttpException(code, request));
            } else //noinspection IfCanBeSwitch
            if (code == 200) {
                // 200{

                logMark("network-loader-200");

                // A 200 carries the whole body even if a Range header was sent, so the file is
                // deleted and rewritten from offset 0. This first report has offset 0 and an empty
                // md5. The second report, after hashing, fills in the md5.
                final ResponseInfo responseInfo = new ResponseInfo(
                        request,
                        etagOrModifyNew,
                        responseBodyMime,
                        responseBodyEncoding,
                        0,
                        responseBodyLength,
                        ""
                );

                this.reportResponse(responseInfo);

                // Deleting here means the write starts on an empty file instead of leaving old
                // bytes past the new end.
                request.getFile().delete();

                this.writeToFile(response, request.getFile(), 0, responseBodyLength);

                if (abortIfCancelled()) {
                    return;
                }

                logMark("network-loader-downloaded");

                final String actualFileMd5 = FileHasher.fileMd5(request.getFile());
                final String md5r = actualFileMd5 != null ? actualFileMd5 : "";

                logMark("network-loader-got-md5-" + md5r);

                // The check runs only when an md5 was expected. A mismatch throws and ends the
                // download through the catch block, without retrying.
                if (request.getMd5().length() > 0 && !Objects.equals(request.getMd5(), md5r)) {
                    throw new Md5MismatchException("md5 mismatch, " + md5r + " vs " + request.getMd5());
                }

                // mask 63: keep every field except the md5
                this.reportResponse(ResponseInfo.copy(responseInfo, null, null, null, null, 0, 0, md5r, 63, null));

                // Called only after the final report, so listeners see the computed md5 before
                // completion.
                this.handleError(null);

                // }
            } else if (code == 206) {
                // 206{

                if (!Objects.equals(request.getEtagOrModify(), etagOrModifyNew)) {
                    // not sure the resource are same.
                    // redownload.
                    logMark("network-loader-206-content-mismatch-" + etagOrModifyNew + "-vs-" + request.getEtagOrModify());

                    // The server's validator differs from the one saved with the partial file, so
                    // appending could mix two versions. Null matches null under Objects.equals.
                    this.releaseCall();

                    request.getFile().delete();

                    this.downloadImpl(request);

                    return;
                }

                final String contentRangeHeaderValue = getHeader(response, "Content-Range");
                // A missing header is parsed as an empty string, and a start of -1 marks an
                // unusable range.
                final Range contentRange = parseContentRange(contentRangeHeaderValue != null ? contentRangeHeaderValue : "");

                // The range must start exactly at the local length. For example, a 5000-byte file
                // needs a range starting at 5000; anything else restarts from scratch.
                if (contentRange.getStart() == -1 || contentRange.getStart() != request.getFile().length()) {
                    // the returned range does not continue the local file, redownload.

                    logMark("network-loader-206-range-not-match-" + contentRange.getStart() + "-vs-" + request.getFile().length());

                    this.releaseCall();

                    request.getFile().delete();

                    this.downloadImpl(request);

                    return;
                }

                logMark("network-loader-206");

                // The existing file length is recorded as the current size, and the range size is
                // recorded as the total.
                final ResponseInfo responseInfo = new ResponseInfo(
                        request,
                        etagOrModifyNew,

                        responseBodyMime,
                        responseBodyEncoding,
                        request.getFile().length(),
                        contentRange.getSize(),
                        ""
                );

                this.reportResponse(responseInfo);

                this.writeToFile(response, request.getFile(), contentRange.getStart(), contentRange.getSize());

                if (abortIfCancelled()) {
                    return;
                }

                logMark("network-loader-downloaded");

                final String gotMd5 = FileHasher.fileMd5(request.getFile());
                final String md5r =  gotMd5 != null ? gotMd5 : "";

                logMark("network-loader-got-md5-" + md5r);

                // Unlike the 200 branch, a mismatch here deletes the file and retries. The retry
                // starts fresh because the deleted file has length 0.
                if (request.getMd5().length() > 0 && !Objects.equals(request.getMd5(), md5r)) {

                    logMark("md5-mismatch-redownload");

                    request.getFile().delete();
                    this.downloadImpl(request);

                    return;
                }

                // mask 63: keep every field except the md5
                this.reportResponse(ResponseInfo.copy(responseInfo, null, null, null, null, 0, 0, md5r, 63, null));

                this.handleError(null);

                // }
            } else {
                // 2xx codes other than 200 and 206 end the download with HttpException.
                this.releaseCall();
                handleError(new HttpException(code, request));
            }
        } catch (IOException ex) {
            // Covers failures from execute, writing, the space check and Md5MismatchException.
            // Each one releases the call before reporting.
            this.releaseCall();
            handleError(ex);
        }
    }

    // MISC UTILS {

    private long getDateHeader(final Response response, final String name, final long defaultValue) {
        // Returns milliseconds since the epoch, or the default when the header is absent or
        // unparsable.
        final String hdr = getHeader(response, name);
        if (hdr == null) {
            return defaultValue;
        }
        try {
            // force set GMT
            if (hdr.contains("GMT")) {
                // Date.parse reads a value without a zone as local time, so " GMT" is appended
                // when the value lacks it.
                return Date.parse(hdr);
            } else {
                return Date.parse(hdr + " GMT");
            }
        } catch (Throwable ignore) {
            // ignore it.
        }
        return defaultValue;
    }

    private String getHeader(final Response response, final String name) {
        // Matches header names without regard to case and returns null when no name matches.
        for (final String k : (Set<String>) response.headers().names()) {
            if (name.equalsIgnoreCase(k)) {
                return response.header(k);
            }
        }
        return null;
    }

    private boolean abortIfCancelled() {
        // Returning true also cancels the call. Callers must return right away when it does.
        if (this.isCanceled()) {
            this.releaseCall();
            return true;
        }
        return false;
    }

    private void releaseCall() {
        // Safe to call repeatedly; once the field is null, later calls do nothing.
        if (this.call != null) {
            this.call.cancel();
            this.call = null;
        }
    }

    // MISC UTILS }
}
