/*
 * Wraps an OkHttp RequestBody so that writing it reports upload progress. The wrapper passes type
 * and length through to the wrapped body. While OkHttp writes it, every chunk going through a
 * counting sink posts onStart, onProgress and onFinish to the main thread, in that order.
 */
package chat.adultos.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class ProgressRequestBuilder {

    private ProgressRequestBuilder() {
    }

    public static RequestBody create(final RequestBody body, final UploadProgressListener listener) {
        // All callbacks go through this main-looper Handler, so the listener may touch views. The
        // calls arrive after the bytes have already been written.
        final Handler main = new Handler(Looper.getMainLooper());
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // contentLength() is often -1 when the length is unknown. In that case total is
                // not positive and percent stays 0.
                final long total = contentLength();
                final long started = SystemClock.elapsedRealtime();
                main.post(() -> listener.onStart(total));
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long uploaded = 0;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        // The count is copied into sent because the posted lambda needs a fixed
                        // value, while uploaded keeps growing.
                        uploaded += byteCount;
                        final long sent = uploaded;
                        // Elapsed time is at least 1 ms, so speed never divides by zero. Example:
                        // 500 bytes after 250 ms gives 0.25 s and 2000 bytes a second, and with
                        // total 2000 the percent is 0.25.
                        final float seconds = Math.max(SystemClock.elapsedRealtime() - started, 1) / 1000f;
                        main.post(() -> listener.onProgress(sent, total, total > 0 ? (float) sent / total : 0f, sent / seconds));
                    }
                });
                body.writeTo(counting);
                // The buffered wrapper keeps bytes until flushed. Flushing sends the rest through
                // the counting sink, so the last progress is posted before onFinish.
                counting.flush();
                main.post(listener::onFinish);
            }
        };
    }
}
