/*
 * Callback an activity can implement to hear when voice help closes.
 */
package app.zaltaro.voice;

public interface VoiceCommandListener {
    void onHelpDismissed();
}
