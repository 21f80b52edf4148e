/*
 * A single shared instance bridges Java to native SSL code through initIxSsl, setUpListener and
 * sendMessage. setUpSslServer records the listener for a port and then hands this controller
 * itself to setUpListener. onMessageReceived routes a message by port to its registered listener
 * on the main thread.
 */
package com.peldeto.ixapp.service.ssl;

import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * This class is used to start the SSL server and send SSL messages through native code.
 *
 */
public class SslController {
    /**
     * Instance.
     */
    private static volatile SslController mInstance = null;
    private Hashtable<Integer, SslServer.SslServerListener> mListeners = new Hashtable<>();

    /**
     * Returns instance providing asynchronous connections to a SSL server.
     * @return SSLController.
     */
    public static SslController getInstance() {
        if (mInstance == null) {
            synchronized (SslController.class) {
                if (mInstance == null) {
                    mInstance = new SslController();
                }
            }
        }

        return mInstance;
    }

    private SslController() {

    }

    public static native void initIxSsl(String tmd,String certificate);
    public native int setUpListener(int port, Object listener);
    public native int sendMessage(String host, int port, String msg);

    public void setUpSslServer(final int port, SslServer.SslServerListener listener) {
        // The Hashtable is synchronized, and a second registration for the same port replaces the
        // earlier listener.
        mListeners.put(port, listener);
        setUpListener(port,this);

    }
    public void onMessageReceived(final int port, final String host,final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The lookup happens on the main thread when the posted task runs, so a message
                // for a port with no listener is dropped.
                SslServer.SslServerListener listener = mListeners.get(port);
                if (listener != null) {
                    listener.onMsgReceived(host, msg, "");
                }
            }
        });

    }
}
