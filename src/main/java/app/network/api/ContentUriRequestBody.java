package app.network.api;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import io.reactivex.subjects.Subject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Streams a content URI in chunks of up to 4096 bytes. After each chunk it emits an (uploaded,
 * total) pair, and it completes the emitter at end of stream.
 */
public class ContentUriRequestBody extends RequestBody {
    public final ContentResolver resolver;
    public final Uri uri;
    public final Subject emitter;

    public ContentUriRequestBody(ApiClient apiClient, ContentResolver resolver, Uri uri, Subject emitter) {
        this.resolver = resolver;
        this.uri = uri;
        this.emitter = emitter;
    }

    @Override // RequestBody
    public MediaType contentType() {
        return MediaType.parse(this.resolver.getType(this.uri));
    }

    @Override // RequestBody
    public void writeTo(BufferedSink sink) throws IOException {
        // The descriptor and the stream are closed once the upload ends or fails.
        try (ParcelFileDescriptor descriptor = this.resolver.openFileDescriptor(this.uri, "r");
             InputStream stream = this.resolver.openInputStream(this.uri)) {
            // The total comes from the descriptor's stat size, not from the bytes actually read.
            long statSize = descriptor.getStatSize();
            byte[] buffer = new byte[4096];
            long uploaded = 0L;
            while (true) {
                int read = stream.read(buffer);
                // A read of 0 or -1 ends the upload.
                if (read <= 0) {
                    this.emitter.onComplete();
                    return;
                }
                // throttle the upload and report (sent, total) progress
                Thread.sleep(100L);
                uploaded += read;
                this.emitter.onNext(new Pair<>(uploaded, statSize));
                sink.write(Arrays.copyOf(buffer, read));
            }
        } catch (InterruptedException e) {
            this.emitter.onError(e);
        } catch (Throwable e) {
            this.emitter.onError(e);
            throw e;
        }
    }
}
