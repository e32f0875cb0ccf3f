/*
 * Action and extra key strings for intents exchanged with an external speech-command service
 * (wearhf) and a barcode reader; they must match the strings the receiving apps use exactly.
 */
package app.constants;

public interface RealWearIntents {

    String ACTION_OVERRIDE_COMMANDS = "com.realwear.wearhf.intent.action.OVERRIDE_COMMANDS";
    String ACTION_SPEECH_EVENT = "com.realwear.wearhf.intent.action.SPEECH_EVENT";
    String ACTION_RESTORE_COMMANDS = "com.realwear.wearhf.intent.action.RESTORE_COMMANDS";

    String ACTION_UPDATE_HELP_COMMANDS = "com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS";

    /**
     * This action and EXTRA_BARCODE_RESULT use the barcodereader namespace; the other keys use
     * wearhf.
     */
    String ACTION_SCAN_BARCODE = "com.realwear.barcodereader.intent.action.SCAN_BARCODE";

    String EXTRA_HELP_COMMANDS = "com.realwear.wearhf.intent.extra.HELP_COMMANDS";

    String EXTRA_COMMANDS = "com.realwear.wearhf.intent.extra.COMMANDS";

    String EXTRA_SOURCE_PACKAGE = "com.realwear.wearhf.intent.extra.SOURCE_PACKAGE";

    String EXTRA_COMMAND = "com.realwear.wearhf.intent.extra.COMMAND";

    String EXTRA_CONFIDENCE = "com.realwear.wearhf.intent.extra.CONFIDENCE";

    String EXTRA_GLOBAL_COMMANDS = "com.realwear.wearhf.intent.extra.GLOBAL_COMMANDS";

    String EXTRA_BARCODE_RESULT = "com.realwear.barcodereader.intent.extra.RESULT";

}
