/*
 * Turns recognised voice commands into actions on a StreamActivity. registerCommands pairs string
 * resources with internal command keys, and onVoiceCommand switches on those same keys, reading
 * the activity's public state fields to decide what to call. Before dispatching, it works out
 * which view currently owns zoom (overlay, PDF, chat or camera) and derives the zoom step and
 * level unit from that view, so the same zoom command scales differently per view. Headset mode
 * narrows the set of registered commands and changes how a call is ended.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;

import d.b.a.a.a.a.annotation.ArView;
import app.util.DeviceInfo;
import app.zaltaro.voice.VoiceCommandReceiver;

import io.supportsquare.passerelle.zaltaro.R;

/**
 * Maps voice commands to the actions of StreamActivity.
 */
public class StreamVoiceCmdReceiver extends VoiceCommandReceiver<StreamActivity> {

    /**
     * Command keys: each is paired with a phrase resource in registerCommands and matched by the
     * switch in onVoiceCommand, so a key renamed in one place must be renamed in the other or the
     * command falls to the default branch.
     */
    private static final String CMD_UNFREEZE = "unfreeze";
    private static final String CMD_START_SCREEN_SHARE = "startScreenShare";
    private static final String CMD_STOP_SCREEN_SHARE = "stopScreenShare";
    private static final String CMD_OPEN_CHAT = "openChat";
    private static final String CMD_CLOSE_CHAT = "closeChat";
    private static final String CMD_CHAT_SUBMIT = "chatSubmit";
    private static final String CMD_CHAT_ADD_PICTURE = "chatAddPicture";
    private static final String CMD_FLASHLIGHT_ON = "flashlightOn";
    private static final String CMD_FLASHLIGHT_OFF = "flashlightOff";
    private static final String CMD_MUTE = "mute";
    private static final String CMD_UNMUTE = "unmute";
    private static final String CMD_SWITCH_CAMERA = "switchCamera";
    private static final String CMD_ACCEPT_CALL = "acceptCall";
    private static final String CMD_DECLINE_CALL = "declineCall";
    private static final String CMD_END_CALL = "endCall";
    private static final String CMD_FOCUS = "focus";
    private static final String CMD_SCAN = "scan";
    private static final String CMD_TOGGLE_MEDIA = "toggleMedia";
    private static final String CMD_ZOOM_LEVEL_1 = "zoomLevel1";
    private static final String CMD_ZOOM_LEVEL_2 = "zoomLevel2";
    private static final String CMD_ZOOM_LEVEL_3 = "zoomLevel3";
    private static final String CMD_ZOOM_LEVEL_4 = "zoomLevel4";
    private static final String CMD_ZOOM_LEVEL_5 = "zoomLevel5";
    private static final String CMD_ZOOM_IN = "zoomIn";
    private static final String CMD_ZOOM_OUT = "zoomOut";
    private static final String CMD_RESET_ZOOM = "resetZoom";
    private static final String CMD_MAX_ZOOM = "maxZoom";
    private static final String CMD_PAGE_UP = "pageUp";
    private static final String CMD_PAGE_DOWN = "pageDown";
    private static final String CMD_FIRST_PAGE = "firstPage";
    private static final String CMD_LAST_PAGE = "lastPage";
    private static final String CMD_VIDEO_CONTROLS = "videoControls";
    private static final String CMD_SCREENSHOT = "screenshot";
    private static final String CMD_FREEZE = "freeze";
    private static final String CMD_TOGGLE_TRACKING = "toggleTracking";
    private static final String CMD_TOGGLE_ORIENTATION = "toggleOrientation";

    public StreamVoiceCmdReceiver(StreamActivity context) {
        super(context);
    }

    /**
     * Used for the error logged on an unmatched key, so those messages appear under the
     * StreamActivity tag.
     */
    @Override
    @NonNull
    public String getLogTag() {
        return "StreamActivity";
    }

    @Override
    public void registerCommands() {
        // Both R.string.stop and the hf_commands_end_call resource map to CMD_END_CALL, so either
        // phrase ends the call.
        addCommand(R.string.stop, CMD_END_CALL);

        addCommandsFromResource(R.string.hf_commands_accept_call, CMD_ACCEPT_CALL);
        addCommandsFromResource(R.string.hf_commands_decline_call, CMD_DECLINE_CALL);
        addCommandsFromResource(R.string.hf_commands_end_call, CMD_END_CALL);
        addCommandsFromResource(R.string.hf_commands_toggle_media, CMD_TOGGLE_MEDIA);

        addCommand(R.string.zoom_level_1, CMD_ZOOM_LEVEL_1);
        addCommand(R.string.zoom_level_2, CMD_ZOOM_LEVEL_2);
        addCommand(R.string.zoom_level_3, CMD_ZOOM_LEVEL_3);
        // Zoom levels 4 and 5 are only registered outside headset mode; their switch cases are
        // still present in onVoiceCommand.
        if (!DeviceInfo.isHeadsetMode()) {
            addCommand(R.string.zoom_level_4, CMD_ZOOM_LEVEL_4);
            addCommand(R.string.zoom_level_5, CMD_ZOOM_LEVEL_5);
        }

        addCommand(R.string.zoom_in, CMD_ZOOM_IN);
        addCommand(R.string.zoom_out, CMD_ZOOM_OUT);
        addCommand(R.string.reset_zoom, CMD_RESET_ZOOM);
        addCommand(R.string.maximum_zoom, CMD_MAX_ZOOM);

        addCommand(R.string.page_up, CMD_PAGE_UP);
        addCommand(R.string.page_down, CMD_PAGE_DOWN);
        addCommand(R.string.first_page, CMD_FIRST_PAGE);
        addCommand(R.string.last_page, CMD_LAST_PAGE);

        addCommand(R.string.video_controls, CMD_VIDEO_CONTROLS);

        addCommandsFromResource(R.string.hf_commands_screenshot, CMD_SCREENSHOT);

        addCommandsFromResource(R.string.hf_commands_freeze, CMD_FREEZE);
        addCommandsFromResource(R.string.hf_commands_unfreeze, CMD_UNFREEZE);

        // Screen-share commands are likewise withheld in headset mode.
        if (!DeviceInfo.isHeadsetMode()) {
            addCommandsFromResource(R.string.hf_commands_start_screen_share, CMD_START_SCREEN_SHARE);
            addCommandsFromResource(R.string.hf_commands_stop_screen_share, CMD_STOP_SCREEN_SHARE);
        }

        addCommand(R.string.open_chat, CMD_OPEN_CHAT);
        addCommand(R.string.close_chat, CMD_CLOSE_CHAT);

        addCommandsFromResource(R.string.hf_commands_chat_submit, CMD_CHAT_SUBMIT);
        addCommandsFromResource(R.string.hf_commands_chat_add_picture, CMD_CHAT_ADD_PICTURE);

        addCommandsFromResource(R.string.hf_commands_flashlight_on, CMD_FLASHLIGHT_ON);
        addCommandsFromResource(R.string.hf_commands_flashlight_off, CMD_FLASHLIGHT_OFF);

        addCommandsFromResource(R.string.hf_commands_mute, CMD_MUTE);
        addCommandsFromResource(R.string.hf_commands_unmute, CMD_UNMUTE);

        addCommandsFromResource(R.string.hf_commands_switch_camera, CMD_SWITCH_CAMERA);

        // The help key is a literal rather than a constant, so it must stay identical to the
        // "showHelp" case in onVoiceCommand.
        addCommand(R.string.show_help, "showHelp");
        addCommand(R.string.scan, CMD_SCAN);
        addCommand(R.string.focus, CMD_FOCUS);
        addCommandsFromResource(R.string.hf_commands_toggle_tracking, CMD_TOGGLE_TRACKING);
        addCommandsFromResource(R.string.hf_commands_toggle_orientation, CMD_TOGGLE_ORIENTATION);
    }

    /**
     * The switch compares phrase against the command keys registered above; confidence is not read
     * here.
     */
    @Override
    public void onVoiceCommand(final StreamActivity ctx, final String phrase, final String confidence) {
        // In headset mode the received phrase is echoed as a short toast, skipped when
        // previewLayout is null because its context is needed to build the toast.
        if (DeviceInfo.isHeadsetMode() && ctx.previewLayout != null) {
            Toast.makeText(ctx.previewLayout.getContext(), phrase, Toast.LENGTH_SHORT).show();
        }
        // Each flag needs both the activity's state field and the matching view being VISIBLE;
        // because && short-circuits, each view is only touched when its state flag is true.
        final boolean chartVisible = ctx.audioEnabled && ctx.overlayContainer.getVisibility() == View.VISIBLE;
        final boolean touchZoomVisible = ctx.audioActive && ctx.pdfView.getVisibility() == View.VISIBLE;
        final boolean chatVisible = ctx.chatOpen && StreamActivity.getChatLayout(ctx).getVisibility() == View.VISIBLE;
        final boolean controllerVisible = ctx.videoPlaying && ctx.playerView.getVisibility() == View.VISIBLE;

        // Fixed priority of overlay, then PDF, then chat, then camera, so when several are visible
        // the first one wins. zoomInterval is the step used by zoomIn and zoomOut, and zoom is the
        // unit multiplied by the spoken level 1 to 5.
        final float zoomInterval;
        float zoom;
        if (chartVisible) {
            zoomInterval = 0.5f;
            zoom = 1f;
        } else if (touchZoomVisible) {
            zoomInterval = (ctx.pdfView.getMaxZoom() - ctx.pdfView.getMinZoom()) / 10f;
            zoom = (ctx.pdfView.getMaxZoom() - ctx.pdfView.getMinZoom()) / 5f;
        } else if (chatVisible) {
            zoomInterval = -1f;
            zoom = 0.2f;
        } else {
            zoomInterval = ctx.getMaxZoomLevel() / 10f;
            zoom = ctx.getMaxZoomLevel() / 5f;
        }

        // Set to true before every dispatch, including unmatched keys, and never reset in this
        // method.
        ctx.voiceCommandActive = true;

        ImageButton button;
        switch (phrase) {
            case CMD_PAGE_UP:
                ctx.goToPreviousPage(touchZoomVisible);
                break;
            case CMD_PAGE_DOWN:
                ctx.goToNextPage(touchZoomVisible);
                break;
            case CMD_FIRST_PAGE:
                ctx.resetPdfPosition(touchZoomVisible);
                break;
            case CMD_LAST_PAGE:
                ctx.jumpToLastPage(touchZoomVisible);
                break;
            // Mute, unmute, freeze, unfreeze, chat open and close, and the flashlight commands
            // check the current state first, so repeating a command does nothing instead of
            // toggling back.
            case CMD_MUTE:
                if (!ctx.microphoneMuted) {
                    ctx.toggleMicrophone();
                }
                break;
            case CMD_UNMUTE:
                if (ctx.microphoneMuted) {
                    ctx.toggleMicrophone();
                }
                break;
            case CMD_VIDEO_CONTROLS:
                // Only shown while a video is playing and the player view is visible; otherwise
                // the command is ignored.
                if (controllerVisible) {
                    ctx.playerView.showController();
                }
                break;
            // Skipped silently when the activity has no ArView.
            case CMD_SCREENSHOT:
                ArView view = StreamActivity.getArView(ctx);
                if (view != null) {
                    view.takeScreenshot();
                }
                break;
            case CMD_FOCUS:
                ctx.autoFocus();
                break;
            case CMD_ZOOM_IN:
                ctx.zoomIn(zoomInterval, chartVisible, touchZoomVisible, chatVisible);
                break;
            case CMD_ZOOM_OUT:
                ctx.zoomOut(zoomInterval, chartVisible, touchZoomVisible, chatVisible);
                break;
            case CMD_ZOOM_LEVEL_1:
                ctx.setZoomLevel(zoom, chartVisible, touchZoomVisible, chatVisible);
                break;
            case CMD_ZOOM_LEVEL_2:
                ctx.setZoomLevel(zoom * 2, chartVisible, touchZoomVisible, chatVisible);
                break;
            case CMD_ZOOM_LEVEL_3:
                ctx.setZoomLevel(zoom * 3, chartVisible, touchZoomVisible, chatVisible);
                break;
            case CMD_ZOOM_LEVEL_4:
                ctx.setZoomLevel(zoom * 4, chartVisible, touchZoomVisible, chatVisible);
                break;
            case CMD_ZOOM_LEVEL_5:
                ctx.setZoomLevel(zoom * 5, chartVisible, touchZoomVisible, chatVisible);
                break;
            // Maximum zoom goes through zoomByInput with only the visibility flags; the computed
            // zoom and step are not passed.
            case CMD_MAX_ZOOM:
                ctx.zoomByInput(chartVisible, touchZoomVisible, chatVisible);
                break;
            case CMD_RESET_ZOOM:
                ctx.resetZoom(chartVisible, touchZoomVisible, chatVisible);
                break;
            case CMD_FREEZE:
                if (!ctx.videoPaused) {
                    ctx.setVideoPaused(true, true);
                }
                break;
            case CMD_UNFREEZE:
                if (ctx.videoPaused) {
                    ctx.setVideoPaused(false, true);
                }
                break;
            case CMD_TOGGLE_TRACKING:
                ctx.toggleInstantTracking();
                break;
            case CMD_TOGGLE_ORIENTATION:
                ctx.togglePlaneOrientation(null);
                break;
            case CMD_SCAN:
                ctx.openAttachmentPicker(true);
                break;
            // The start key calls onPausedChanged(true) and the stop key onPausedChanged(false),
            // each only on API 21 (Lollipop) or newer and only when screenSharing is in the
            // opposite state.
            case CMD_START_SCREEN_SHARE:
                if (!ctx.screenSharing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ctx.onPausedChanged(true);
                }
                break;
            case CMD_STOP_SCREEN_SHARE:
                if (ctx.screenSharing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ctx.onPausedChanged(false);
                }
                break;
            case CMD_OPEN_CHAT:
                if (!ctx.chatOpen) {
                    ctx.toggleMessageBox();
                }
                break;
            case CMD_CLOSE_CHAT:
                if (ctx.chatOpen) {
                    ctx.toggleMessageBox();
                }
                break;
            // Chat actions click the message input's buttons, so they run the same path as a tap;
            // both do nothing while chat is closed.
            case CMD_CHAT_SUBMIT:
                if (ctx.chatOpen) {
                    button = ctx.messageInput.getButton();
                    button.performClick();
                }
                break;
            case CMD_CHAT_ADD_PICTURE:
                if (ctx.chatOpen) {
                    // The attachment button is looked up by id and may be absent, hence the null
                    // check; the send button from getButton is clicked without one.
                    button = (ImageButton) ctx.messageInput.findViewById(R.id.attachmentButton);
                    if (button != null) {
                        button.performClick();
                    }
                }
                break;
            case CMD_FLASHLIGHT_ON:
                if (!ctx.isTorchOn()) {
                    ctx.toggleFlashlight();
                }
                break;
            case CMD_FLASHLIGHT_OFF:
                if (ctx.isTorchOn()) {
                    ctx.toggleFlashlight();
                }
                break;
            case CMD_ACCEPT_CALL:
                ctx.acceptCall();
                break;
            case CMD_DECLINE_CALL:
                ctx.declineConnection();
                break;
            // Headset mode ends the whole session through endSession(true); otherwise only endCall
            // is used.
            case CMD_END_CALL:
                if (DeviceInfo.isHeadsetMode()) {
                    ctx.endSession(true);
                } else {
                    ctx.endCall();
                }
                break;
            case CMD_TOGGLE_MEDIA:
                ctx.toggleMediaView();
                break;
            case CMD_SWITCH_CAMERA:
                ctx.switchCamera();
                break;
            case "showHelp":
                showHelpDialog();
                break;
            // Keys with no case are logged as errors and otherwise ignored.
            default:
                Log.e(getLogTag(), "Phrase not handled");
                break;
        }
    }
}
