/*
 * Keeps one Connection per TellatecConnection for the whole process. bind creates it,
 * getServiceBinderFor reads its remote binder, and unbind removes and closes it. getInstance
 * returns the single instance, which is created eagerly.
 */
package com.tellatec.smartglass.core.internal;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.core.internal.protocol.RemoteEndpoint;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Single process-wide registry that maps each caller's TellatecConnection to its Connection. All
 * map access happens under this instance's lock.
 */
public class TellatecManagerImpl extends TellatecManager {

    private static final TellatecManagerImpl mInstance = new TellatecManagerImpl();
    private final Map<TellatecConnection, Connection> mConnections = new HashMap<>();

    private TellatecManagerImpl() {
        // no op
    }

    @NonNull
    public static TellatecManagerImpl getInstance() {
        return mInstance;
    }

    @Override
    public synchronized void bind(@NonNull TellatecConnection conn, @NonNull Context context,
                                  @Nullable Handler handler) {
        // A second bind for the same connection is ignored, even with a different Context or
        // Handler.
        if (mConnections.containsKey(conn))
            return;
        // Without a Handler, events for this connection are delivered on the context's main
        // thread.
        if (handler == null)
            handler = new Handler(context.getMainLooper());
        mConnections.put(conn, new Connection(context, conn, handler));
    }

    @CheckResult
    @Nullable
    public synchronized IBinder getServiceBinderFor(@NonNull TellatecConnection conn) {
        Connection connection = mConnections.get(conn);
        if (connection == null)
            return null;
        RemoteEndpoint<ServiceAction> endpoint = connection.getRemoteEndpoint();
        // Null both when the connection is unknown and when it has no remote endpoint yet.
        return endpoint == null ? null : endpoint.getBinder();
    }

    @Override
    public void unbind(@NonNull TellatecConnection conn) {
        Connection connection;
        synchronized (this) {
            connection = mConnections.get(conn);
            if (connection == null)
                return;
            // Removed while locked, so a concurrent bind for the same connection creates a fresh
            // Connection instead of finding this one while it closes.
            mConnections.remove(conn);
        }
        // Closed after the lock is released, so bind and other registry calls are not held up
        // while it shuts down.
        connection.close();
    }

}
