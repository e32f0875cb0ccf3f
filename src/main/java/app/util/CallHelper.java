package app.util;

/**
 * Held by the call screen (StreamActivity), which declares a field of this type but neither
 * creates nor calls one; it has no members.
 */
public final class CallHelper {
}
