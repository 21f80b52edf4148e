package com.peldeto.ixapp.service.ssl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.peldeto.ixapp.log.applog.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * A simple SSL server listening on the port #8620.
 *
 */
public class SslServer extends Thread
{
    /**
     * SSL port.
     */
    private static final int SSL_PORT = 8620;

    /**
     * Log tag.
     */
    private static final String TAG = SslServer.class.getSimpleName();

    /**
     * Server socket.
     */
    private SSLServerSocket mServerSocket;

    /**
     * Android context.
     */
    private Context mContext;

    /**
     * SSL server listener.
     */
    private SslServerListener mSslServerListener;

    /**
     * Constructor.
     * @param context Android context.
     * @param listener Listener for messages and errors over SSL.
     */
    public SslServer(Context context, SslServerListener listener) {
        mContext = context;
        mSslServerListener = listener;
    }

    @Override
    public void run() {

                    // Uses the native listener on SSL_PORT, the same port SslCommand sends to.
                    setUpOpenSSLServer();
    }

    /**
     * Sets up SSL server on SSL port (8620).
     */
    protected void setUpOpenSSLServer() {

        try {
                    // A failure here is only logged.
                    SslController.getInstance().setUpSslServer(SSL_PORT, mSslServerListener);
        } catch (Exception x) {
            Log.e(TAG, String.format("An error occured during lestening the port %d. Exception: %s. The conection will be re-established.", SSL_PORT, x.getMessage()));

        }
    }

    /**
     * Sets up SSL server on SSL port (8620).
     */
    protected void setUpServer() {
        mServerSocket = SSLFactory.createSslServerSocket(mContext, SSL_PORT);
        // Interruption is checked only between connections. A thread blocked in accept keeps
        // waiting.
        while (!Thread.currentThread().isInterrupted()) {
            SSLSocket socket = null;

            try {
                Log.i(TAG, String.format("SSL: Waiting for an incoming request"));
                socket = (SSLSocket)mServerSocket.accept();
            } catch (IOException x) {
                Log.e(TAG, String.format("Could not accept a new SSL connection. IOException: %s", x.getMessage()));
                x.printStackTrace();
                // Any accept failure ends the loop, and the listener is not told.
                return;
            }
            if (socket != null) {
                // The peer address is captured before the socket is closed.
                String remoteHost = socket.getInetAddress().getHostAddress();
                String msg = null;
                String error = null;

                try {
                    Log.d(TAG, String.format("Incoming SSL request: host '%s'.", socket.getInetAddress().getHostAddress()));
                    socket.startHandshake();

                    InputStream is = socket.getInputStream();
                    // available counts only bytes readable without blocking, so the logged size
                    // can be 0 or smaller than the message.
                    int availableBytes = is.available();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    // Only the first line is read. It is null if the peer closes before sending a
                    // line, and anything after it is discarded.
                    msg = br.readLine();
                    br.close();

                    Log.d(TAG, String.format("Incoming SSL message (%d bytes): host '%s', msg '%s'", availableBytes, socket.getInetAddress().getHostAddress(), msg));
                } catch (IOException e) {
                    error = e.getMessage();
                    Log.e(TAG, String.format("Could not read an input SSL stream. IOException: %s", error));
                    e.printStackTrace();
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // Called for every accepted connection. On failure msg is null and error holds the
                // exception message.
                notifySslServerListener(remoteHost, msg, error);
            }
        }
    }

    /**
     * The method notifies the listener about received message over SSL protocol. Besides, the method handles possible errors.
     * @param remoteHost Remote host which sent the message.
     * @param msg Message from remote host.
     * @param error Error during processing a SSL connection.
     */
    private void notifySslServerListener(final String remoteHost, final String msg, final String error) {
        // The listener is invoked on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mSslServerListener != null) {
                    mSslServerListener.onMsgReceived(remoteHost, msg, error);
                }
            }
        });
    }

    /**
     * The listener allows handling messages from remote hosts and errors.
     */
    public interface SslServerListener {
        /**
         * Receives message or error over SSL protocol.
         * @param remoteHost Remote host which sent the message.
         * @param msg Message from remote host.
         * @param error Error during processing a SSL connection.
         */
        void onMsgReceived(String remoteHost, String msg, String error);
    }
}
