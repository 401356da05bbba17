/*
 * Base for upload progress callbacks. onStart and onFinish do nothing unless overridden, and only
 * onProgress has to be written.
 */
package chat.adultos.upload;

/** Hears how an upload goes; ProgressRequestBuilder makes every call on the main thread. */
public abstract class UploadProgressListener {

    public void onStart(long length) {
    }

    /** percent is the share sent, from 0 to 1; speed is in bytes a second. */
    public abstract void onProgress(long uploaded, long total, float percent, float speed);

    public void onFinish() {
    }
}
