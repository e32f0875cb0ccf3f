/*
 * One switch on a capturer, set through setMirrored with its paused flag.
 */
package app.capture;

/** A capturer that keeps its camera running but holds its frames back while paused. */
public interface CameraSwitcher {

    void setMirrored(boolean paused);
}
