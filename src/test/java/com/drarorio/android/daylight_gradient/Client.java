/*
 * Each constructor call sends the register code over a Messenger on the service's binder, with
 * replyTo set to the client's own Messenger. The service's replies then arrive in handleMessage on
 * the main looper, and tests poll received by message code.
 */
package com.drarorio.android.daylight_gradient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A client of SyncManagerService, as the screen and the wallpaper are: it registers through the
 * service's binder and keeps the last object received under each code.
 */
class Client extends Handler {
    final Map<Integer, Object> received = new ConcurrentHashMap<Integer, Object>();
    private final Messenger messenger = new Messenger(this);
    private final SyncManagerService service;

    Client(SyncManagerService service) throws RemoteException {
        super(Looper.getMainLooper());
        this.service = service;
        send(SyncManagerService.SRVC_MSG_REGISTER_CLIENT);
    }

    void send(int what) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.replyTo = messenger;
        new Messenger(service.onBind(null)).send(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        // A later message replaces the earlier one with the same code. A null obj throws, since
        // ConcurrentHashMap rejects null values.
        received.put(msg.what, msg.obj);
    }
}
