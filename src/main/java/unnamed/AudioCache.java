/*
 * Supplies a fixed audio clip as verified bytes. It reads a cached file first and downloads the
 * clip when that copy is missing or fails verification. Every byte source passes through
 * readVerified, which accepts only data of the exact expected length whose SHA-256 digest matches
 * the stored hex value. A downloaded copy is written to a temporary file and renamed over the
 * cached name for later calls. The loading flag is shared with callers so that only one load runs
 * at a time.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AudioCache {
    private static final int AUDIO_BYTES = 684920;
    private static final String AUDIO_SHA256 = "2e88685119d386d9597cf62930a9335a4e894f599f4d580770cad7b4e2734167";
    private static final String AUDIO_ASSET = "secret-boss-v1.ogg";

    public final File directory;
    /**
     * Callers set this flag before they start a load, and AudioTask clears it when the load ends;
     * this class never reads or writes it.
     */
    public final AtomicBoolean loading = new AtomicBoolean();

    public AudioCache(File directory) { this.directory = directory; }

    public static byte[] readVerified(InputStream in) throws IOException, NoSuchAlgorithmException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(AUDIO_BYTES);
        byte[] buffer = new byte[16 * 1024];
        // Ten-second budget for the whole read, checked only after each read call returns.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Reads at most one byte past the expected size so oversized streams are detected.
        while (true) {
            // Each read asks for at most AUDIO_BYTES + 1 - size bytes: with 680000 bytes held, the
            // next read requests min(16384, 4921) = 4921.
            int read = in.read(buffer, 0, Math.min(buffer.length,
                AUDIO_BYTES + 1 - out.size()));
            if (read == -1) break;
            out.write(buffer, 0, read);
            if (out.size() > AUDIO_BYTES || System.nanoTime() > deadline)
                throw new IOException("audio size/timeout");
        }
        byte[] data = out.toByteArray();
        boolean verified = data.length == AUDIO_BYTES;
        if (verified) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits under Locale.ROOT, so the comparison with
            // the stored lowercase digest does not depend on the device locale.
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            verified = AUDIO_SHA256.equals(hex.toString());
        }
        if (!verified) throw new IOException("audio integrity");
        return data;
    }

    public byte[] load() throws IOException, NoSuchAlgorithmException {
        File cached = new File(directory, AUDIO_ASSET);
        try (InputStream in = new FileInputStream(cached)) {
            return readVerified(in);
        } catch (Exception first) {
            // Cached copy missing or invalid: download it and store it for next time.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://pong.example/audio/" + AUDIO_ASSET).openConnection();
            byte[] data;
            try {
                // Redirects are not followed, so a redirect response is not 200 and counts as
                // unavailable.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(4_000);
                connection.setReadTimeout(4_000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("audio unavailable");
                try (InputStream in = connection.getInputStream()) {
                    data = readVerified(in);
                }
            } finally {
                connection.disconnect();
            }
            try {
                directory.mkdirs();
                File tmp = new File(directory, "secret-boss-v1.tmp");
                try (OutputStream out = new FileOutputStream(tmp)) { out.write(data); }
                // If the rename fails, the temporary file is deleted; all write errors are
                // ignored, because the verified data is still returned.
                if (!tmp.renameTo(cached)) tmp.delete();
            } catch (Exception ignored) {}
            return data;
        }
    }

}
