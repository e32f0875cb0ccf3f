/*
 * Torch control for a capturer: callers check isTorchSupported before reading or toggling the
 * torch.
 */
package app.capture;

/** A capturer that drives the torch of its camera. */
public interface CameraSelector {

    boolean isTorchSupported();

    boolean isTorchOn();

    void toggleTorch();
}
