/*
 * Message handler that keeps a list of client Messengers and forwards every other message to the
 * session service's queue. Register and unregister messages add or drop the sender's replyTo; any
 * other what code becomes an NzMessage built from what, arg1 and the data Bundle, so arg2 is
 * dropped. The service is held through a weak reference, so messages arriving after it has been
 * collected are silently discarded. Outgoing broadcasts build one template Message and give each
 * registered client its own copy.
 */
package com.lorvidex.neurozoid.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorvidex.neurozoid.data.NzMessage;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.util.Constants;
import com.lorvidex.neurozoid.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SessionServiceHandler extends Handler {

    WeakReference<SessionService> sessionService;

    private List<Messenger> clients = new ArrayList<Messenger>();

    public SessionServiceHandler(SessionService service) {
        sessionService = new WeakReference<SessionService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // register client
            case Constants.MSG_REGISTER_CLIENT: {
                // Adding the same replyTo twice registers it twice, so each broadcast reaches it
                // twice; one unregister removes only one entry.
                clients.add(msg.replyTo);
                break;
            }
            // unregister client
            case Constants.MSG_UNREGISTER_CLIENT: {
                clients.remove(msg.replyTo);
                break;
            }

            default:
                addMessageToQueue(msg);
                break;
        }

    }

    private void addMessageToQueue(Message msg) {
        SessionService service = sessionService.get();
        if (service != null) {
            service.addMessageToQueue(new NzMessage(msg.what, msg.arg1, msg.getData()));
        }
    }

    public void sendMessageToClients(int what, int arg1,int arg2) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;

        sendMessageToClients(msg);
    }

    public void sendMessageToClients(int what, int arg1,Bundle data) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;

        msg.setData(data);

        sendMessageToClients(msg);
    }

    private void sendMessageToClients(Message msg){
        for (Messenger client : clients) {
            try {
                Message _msg = new Message();
                _msg.copyFrom(msg);
                client.send(_msg);
            } catch (RemoteException e) {
                // A failed send is only logged; the client stays registered and the loop goes on
                // to the next one.
                Logger.log(e);
            }
        }
    }
}
