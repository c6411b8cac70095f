package app.shell;

import app.binding.ParcelDecoder;
import app.upload.UploadParts;
import app.http2.FileRequestBody;
import app.net2.NetDeviceHelper;
import app.netcore.ErrorHandler;
import app.netcore.JsonParser;
import app.netcore.NetCore;
import app.netcore2.ResponseParser;
import app.request.RequestOptions;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.module.shell.ShellData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import task.ColorTempTable;

public abstract class FileUploadUtils {
    /**
     * Recurses into directories. A null listing counts as 0, and entries that are neither file nor
     * directory add nothing.
     */
    public static long directorySize(File[] files) {
        if (files == null) return 0L;
        long size = 0;
        for (File f : files) {
            if (f.isFile()) size += f.length();
            if (f.isDirectory()) size += directorySize(f.listFiles());
        }
        return size;
    }

    /**
     * Shared by every zipShellData call, which overwrites its file and totalBytes each time.
     */
    public static final NullProgressListener NO_OP_LISTENER = new NullProgressListener(0);

    /**
     * Each field becomes a plain form part. The attachment goes last as "userfile" under its base
     * file name.
     */
    public static String postMultipart(
            String taskId, String url,
            HashMap<String, String> fields,
            JsonParser parser, ShellData attachment) {
        NetCore networking = NetDeviceHelper.getSharedConfig();
        ArrayList<Object> partList = new ArrayList<Object>();

        for (Map.Entry<String, String> entry : fields.entrySet()) {
            partList.add(MultipartBody.Part.createFormData(
                    entry.getKey(), null,
                    RequestBody.create(entry.getValue(), null)));
        }

        RequestBody file = new FileRequestBody(
                NetDeviceHelper.getMediaTypeByName(attachment.name),
                attachment, 1);
        partList.add(UploadParts.wrap(
                MultipartBody.Part.createFormData("userfile", new File(attachment.name).getName(), file),
                true));

        // The caller is set only for this call and is cleared in finally, even when the post
        // throws.
        networking.setCaller(NetCore.defaultCaller);
try {
        return (String) networking.postApi(taskId, url, partList, parser, ErrorHandler.cache);
} finally {
    networking.setCaller(null);
}
    }

    public static String uploadDsLog(ShellData data, long screenId) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("upl_app", "ds_player");
        fields.put("screen_id", String.valueOf(screenId));
        fields.put("caption", "caption");
        fields.put("log_type", "monitor_log");
        // Unix time in seconds.
        fields.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
        return postMultipart(
                "upload_ds_log", "/geo/upload_ds_log", fields, new RequestOptions(20), data);
    }

    public static String uploadPhoto(ShellData data) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("tag_list", "[\"屏幕截图\"]");
        fields.put("identify_str", data.name);
        fields.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
        fields.put("min_size", "1");

        return postMultipart(
                "upload_photo", "/file/upload_photo", fields, new ResponseParser(11), data);
    }

    public static String uploadVideo(ScreenInfo screenInfo, ShellData data) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("screen_key", screenInfo.key);
        fields.put("screen_id", String.valueOf(screenInfo.id));
        fields.put("identify_str", data.name);
        fields.put("file_name", data.name);
        fields.put("tag_list", "[\"屏幕截图\"]");
        fields.put("share_type", "3");
        fields.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
        fields.put("min_size", "1");

        return postMultipart(
                "upload_video", "/file/upload_video", fields, new ResponseParser(12), data);
    }

    /**
     * An empty set returns without touching file. Otherwise any old file is deleted first.
     */
    public static void zipShellData(File file, ShellData... dataSet) {
        ProgressReporter listener = NO_OP_LISTENER;

        if (dataSet.length == 0) return;
        long extraBytes = 0L;
        for (ShellData data : dataSet) extraBytes += data.size;

        listener.file = file;
        listener.totalBytes = extraBytes;
        file.delete();

        ZipOutputStream out = null;
try {
        out = new ZipOutputStream(new FileOutputStream(file));
        out.setLevel(9);
        for (ShellData data : dataSet) {
            // Empty entries are skipped. Names are cut to their last path segment, and
            // ZipOutputStream throws on a duplicate name.
            if (data.size <= 0) continue;
            if (listener.cancelled) break;
            FileInputStream reader = new FileInputStream(data.pfd.getFileDescriptor());
            String name = data.name;
            int index = name.lastIndexOf('/');
            if (index != -1) name = name.substring(index + 1);
            writeEntry(out, reader, name, (int) data.size, listener);
        }
} catch (IOException e) {
    // IO errors reach the caller unchecked. A cancelled run deletes the partial archive.
    throw throwUnchecked(e);
} finally {
    ParcelDecoder.closeQuietly(out);
    if (listener.cancelled) {
        file.delete();
    }
}
    }

    /**
     * IO errors are only printed, not thrown. The archive is deleted only when cancelled.
     */
    public static void zipFiles(File file, ProgressReporter listener, File... files) {
        if (files.length == 0) return;

        long total = directorySize(files);
        listener.file = file;
        listener.totalBytes = total;

        ZipOutputStream out = null;
try {
        out = new ZipOutputStream(new FileOutputStream(file));
        out.setLevel(9);
        for (File f : files) {
            if (listener.cancelled) break;
            addToZip(out, f, f.getName(), listener);
        }
} catch (IOException e) {
        e.printStackTrace();
} finally {
        ParcelDecoder.closeQuietly(out);
        if (listener.cancelled) {
            file.delete();
        }
}
    }

    /**
     * Missing files and empty directories add no entry. Nested names join with '/', as in
     * "logs/a/b.txt".
     */
    public static void addToZip(
            ZipOutputStream out, File file,
            String relatedName, ProgressReporter reporter) throws FileNotFoundException {
        if (!file.exists()) return;
        if (file.isFile()) {
            FileInputStream reader = new FileInputStream(file);
            writeEntry(out, reader, relatedName, (int) file.length(), reporter);
        } else if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null || children.length == 0) return;
            for (File child : children) {
                addToZip(out, child, ColorTempTable.concatToBuilder(relatedName, "/").append(child.getName()).toString(), reporter);
            }
        }
    }

    /**
     * max must be positive. Text shorter than max returns a single-item unmodifiable list.
     * Otherwise each window of max characters is cut at its last newline, which is dropped, or cut
     * hard when it has none. Example: max 5 on "ab\ncdefgh" gives [ab, cdefg, h].
     */
    public static List splitLines(int max, String text) {
        if (text.length() < max) {
            ArrayList<String> single = new ArrayList<>(1);
            single.add(Objects.requireNonNull(text));
            return Collections.unmodifiableList(single);
        }
        ArrayList<String> lines = new ArrayList<>();
        int offset = 0;
        while (offset < text.length()) {
            int endIndex = offset + max;
            if (endIndex > text.length()) {
                lines.add(text.substring(offset));
                break;
            }
            String sub = text.substring(offset, endIndex);
            int nlIndex = sub.lastIndexOf('\n');
            if (nlIndex != -1) {
                lines.add(text.substring(offset, offset + nlIndex));
                offset += nlIndex + 1;
            } else {
                lines.add(sub);
                offset = endIndex;
            }
        }
        return lines;
    }

    /**
     * Returns null when the data is over maxBytesSize, is not valid UTF-8, or fails to read.
     */
    public static String readTextFile(ShellData data, long maxBytesSize) {
        if (data.size > maxBytesSize)
            return null; // too large

        FileInputStream reader = null;
try {
        reader = new FileInputStream(data.pfd.getFileDescriptor());
        FileChannel channel = reader.getChannel();

        // REPORT turns any malformed byte into CharacterCodingException, so binary data yields
        // null instead of replacement characters.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);

        ByteBuffer buffer = ByteBuffer.allocate((int) data.size);
        channel.read(buffer);
        // The stream shares the descriptor's offset, so this rewinds it for later readers.
        channel.position(0);
        ((Buffer) buffer).flip();
        return decoder.decode(buffer).toString();
} catch (CharacterCodingException e) {
        return null; // not text based file
} catch (IOException e) {
        e.printStackTrace();
} finally {
        ParcelDecoder.closeQuietly(reader);
}
        return null;
    }

    /**
     * Writes at most size bytes even if the stream holds more. Example: size 10000 with two
     * 8192-byte reads writes 8192, then 1808. The reader is always closed here.
     */
    public static void writeEntry(
            ZipOutputStream out, FileInputStream reader,
            String name, int size, ProgressReporter reporter) {
        int byteCount;
        byte[] buffer = new byte[8192];

        ZipEntry entry = new ZipEntry(name);
try {
    try {
        out.putNextEntry(entry);
        while (size > 0
                && (byteCount = reader.read(buffer)) != -1) {
            out.write(buffer, 0, Math.min(byteCount, size));
            size -= byteCount;
            // Counts bytes read, not written, so progress can pass the cap on the last chunk.
            reporter.addBytes(byteCount);
            if (reporter.cancelled)
                break;
        }
        out.closeEntry();
    } finally {
        ParcelDecoder.closeQuietly(reader);
    }
} catch (IOException e) {
    throw throwUnchecked(e);
}
    }

    public static Method reflectedMethod;
    public static Method reflectedMethodAlt;

    public static ShellDomain getInstance() {
        return (ShellDomain) ShellDomain.sharedPool.getValue();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
