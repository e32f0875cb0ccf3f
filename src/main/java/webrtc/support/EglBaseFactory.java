package webrtc.support;

import javax.annotation.Nullable;
import javax.microedition.khronos.egl.EGLContext;

import org.webrtc.EglBase;
import org.webrtc.EglBase10;
import org.webrtc.EglBase14;

/**
 * Simple static WebRTC {@link EglBase} instance factory from provided {@link EglBase.Context}.
 */
public final class EglBaseFactory {

    /**
     * @return A default EglBase.
     */
    public static EglBase createDefault() {
        // A null shared context means the new EglBase shares no context.
        return create(null, EglBase.CONFIG_PLAIN);
    }

    /**
     * @param context The context to attach the {@link EglBase} to.
     * @return A default EglBase with shared eglBase context.
     */
    public static EglBase createWithContext(EglBase.Context context) {
        return create(context, EglBase.CONFIG_PLAIN);
    }

    /**
     * @param sharedContext The context to attach the {@link EglBase} to.
     * @param configAttributes The config attributes that are used for {@link EglBase} creation.
     * @return An EglBase with given configAttributes.
     */
    public static EglBase create(@Nullable EglBase.Context sharedContext, int[] configAttributes) {
        // EGL14 is used only when it is supported and the context is null or an EGL14 context.
        // Otherwise EGL10 is used, so when EGL14 is unsupported a non-null context must be an
        // EglBase10.Context or the cast throws ClassCastException. Casting null never throws.
        return EglBase14.isEGL14Supported() && (sharedContext == null || sharedContext instanceof EglBase14.Context)
                ? new EglBase14((EglBase14.Context) sharedContext, configAttributes)
                : new EglBase10((EglBase10.Context) sharedContext, configAttributes);
    }

    /**
     * @param context The context to attach the {@link EglBase} to.
     * @param configAttributes The config attributes that are used for {@link EglBase} creation.
     * @return An EGL10 EglBase with the given EGL10 context.
     */
    public static EglBase createEgl10FromContext(EGLContext context, int[] configAttributes) {
        // Wraps the raw EGL10 context and always builds EGL10, whether or not EGL14 is available.
        return new EglBase10(new EglBase10.Context(context), configAttributes);
    }

    /**
     * @param configAttributes The config attributes that are used for {@link EglBase} creation.
     * @return An EGL10 EglBase without shared context.
     */
    public static EglBase createEgl10(int[] configAttributes) {
        return new EglBase10(null, configAttributes);
    }

    /**
     * @param context The context to attach the {@link EglBase} to.
     * @param configAttributes The config attributes that are used for {@link EglBase} creation.
     * @return An EGL14 EglBase with android framework API.
     */
    public static EglBase createEgl14FromContext(android.opengl.EGLContext context, int[] configAttributes) {
        // Wraps the framework EGL14 context and always builds EGL14 without checking
        // isEGL14Supported.
        return new EglBase14(new EglBase14.Context(context), configAttributes);
    }

    /**
     * @param configAttributes The config attributes that are used for {@link EglBase} creation.
     * @return An EGL14 EglBase without shared context.
     */
    public static EglBase createEgl14(int[] configAttributes) {
        return new EglBase14(null, configAttributes);
    }

}
