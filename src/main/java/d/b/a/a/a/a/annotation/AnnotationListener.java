/*
 * Callbacks through which an annotation session reports start and finish, recording, loading and
 * pause state, mode changes, retry, reset, errors and received images.
 */
package d.b.a.a.a.a.annotation;

import android.graphics.Bitmap;

public interface AnnotationListener {
    void onAnnotationStarted();
    void onAnnotationFinished();

    void onRecordingChanged(boolean recording);
    void onLoadingChanged(boolean loading);

    void onPausedChanged(boolean paused);

    void onModeChanged(ArView.Mode mode);

    void onRetry();
    void onReset();
    void onError(String error);
    void onImageReceived(Bitmap bitmap);
}
