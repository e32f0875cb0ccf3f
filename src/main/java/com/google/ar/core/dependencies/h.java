/*
 * Turns an IBinder into an i. A null binder gives null, a binder in the same process returns its
 * own i object directly, and any other binder is wrapped in a g_2 proxy.
 */
package com.google.ar.core.dependencies;

import android.os.IBinder;
import android.os.IInterface;

public abstract class h extends e_2 implements i {
    /**
     * Returns the local implementation if the binder has one, otherwise a proxy.
     */
    public static i b(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // The descriptor string matches the one g_2 passes to its parent.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.play.core.install.protocol.IInstallService");
        if (queryLocalInterface instanceof i) {
            return (i) queryLocalInterface;
        }
        return new g_2(iBinder);
    }

    protected h() {
        super(null);
    }
}
