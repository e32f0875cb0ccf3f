package com.tellatec.smartglass.core;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

/**
 * A voice interaction event
 */
public abstract class VoiceEvent {

    /**
     * The index of the recognised phrase within the list of registered commands
     *
     * @return recognised phrase index
     */
    @CheckResult
    public abstract int getCommandIndex();

    /**
     * Interface for receivers of voice events
     */
    public interface Callback {
        /**
         * A voice event has been generated
         *
         * @param event generated voice event
         */
        void onVoiceEvent(@NonNull VoiceEvent event);
    }
}
