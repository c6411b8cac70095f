/*
 * Computes a file's MD5 by streaming it in 4 KB chunks and renders the 16 digest bytes as 32
 * lowercase hex characters.
 */
package download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import service.IoUtils;

public abstract class FileHasher {
    /**
     * Masks each byte with 255 so negative bytes print unsigned and pads single digits, e.g. -1
     * gives "ff" and 10 gives "0a".
     */
    private static final String bytesToHex(byte[] bytes) {
        StringBuilder str = new StringBuilder();
        byte[] arr = bytes;
        int len = bytes.length;

        for (int v = 0; v < len; ++v) {
            byte b = arr[v];
            String hex = Integer.toHexString(b & 255);
            if (hex.length() == 1) {
                str.append('0');
            }

            str.append(hex);
        }

        String result = str.toString();
        return result;
    }

    /**
     * Returns the MD5 of the file as hex, or null when the file can't be read.
     */
    public static final String fileMd5(File file) {
        MessageDigest digest;
        try {
            // The checked NoSuchAlgorithmException is rethrown through sneakyThrow, so fileMd5
            // needs no throws clause.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
        digest.reset();

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file.getPath());

            byte[] buffer = new byte[4096];

            while (true) {
                int len = fis.read(buffer);
                // read returns -1 at end of file, so a zero-length file leaves the loop at once
                // and yields the MD5 of empty input.
                if (len <= 0) {
                    break;
                }

                digest.update(buffer, 0, len);
            }

            byte[] digestBytes = digest.digest();
            return bytesToHex(digestBytes);
        } catch (IOException e) {
            // unreadable file: fall through and return null
        } finally {
            // Runs on success and on failure; fis is still null if opening the file threw.
            IoUtils.close(fis);
        }

        return null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
