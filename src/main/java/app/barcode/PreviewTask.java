/*
 * A stateless Runnable whose run throws RuntimeException.
 */
package app.barcode;

public class PreviewTask implements Runnable {

    @Override public void run() {
        throw new RuntimeException("stub");
    }
}
