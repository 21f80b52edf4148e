package com.peldeto.ixapp.service.ssl;

import android.content.Context;

import com.peldeto.ixapp.activities.common.AsyncCommand;
import com.peldeto.ixapp.log.applog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;

/**
 * This class provides sending a single message on the SSL connection.
 *
 */
public class SslCommand {
    /**
     * SSL port.
     */
    private static final int SSL_PORT = 8620;

    /**
     * Log tag.
     */
    private static final String TAG = SslCommand.class.getSimpleName();

    /**
     * Context.
     */
    private Context mContext;

    /**
     * Constructor.
     * @param context Android context.
     */
    public SslCommand(Context context) {
        mContext = context;
    }

    /**
     * Returns Android context.
     * @return Android context.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * The method connects to a specified IPv4 address and sends a message to SSL peer.
     * @param ipv4 IPv4 address of SSL peer.
     * @param msg Message.
     * @param listener This listener will be notified about result of sending this message (false - fail, true - success).
     */
    public void sendAsyncMessage(final String ipv4, final String msg, SslCommandListener listener) {
       try {
            // This constructor resolves the name here. A null string throws
            // IllegalArgumentException, which is only logged, and the listener is then never
            // called.
           sendOpenSSLAsyncMessage(new InetSocketAddress(ipv4, SSL_PORT), msg, listener);
       } catch (Exception x) {
           Log.e(TAG, "Could not send SSL request. Exception: " + x.getMessage());
       }
    }

    /**
     * The method connects to a specified IPv4 address and sends a message to SSL peer.
     * @param host Host.
     * @param msg Message.
     * @param listener This listener will be notified about result of sending this message (false - fail, true - success).
     */
    public void sendAsyncMessage(final InetSocketAddress host, final String msg, SslCommandListener listener) {
        sendOpenSSLAsyncMessage(host, msg, listener);
    }

    /**
     * Success means the native sendMessage returned 0. Any other code, or any exception, is
     * reported as false.
     */
    private void sendOpenSSLAsyncMessage(final InetSocketAddress host, final String msg, SslCommandListener listener) {
        AsyncCommand cmd = new AsyncCommand() {
            // Stays false unless the send returns 0.
            boolean status = false;

            @Override
            protected void onPostExecute() {
                // A null listener is allowed; the result is then dropped.
                if (listener != null) {
                    listener.onResponseReceived(status);
                }
            }

            @Override
            protected void execInBackground() {
                String uri = "https://" + host.getAddress() + ":" + SSL_PORT;
                Log.d(TAG, String.format("Sending msg %s to %s...", msg, uri));

                try {
                    int result_code = SslController.getInstance().sendMessage(host.getAddress().getHostAddress(),host.getPort(), msg);
                    Log.d(TAG, String.format("Msg '%s' has been sent to %s. Status code - %d", msg, uri, result_code));
                    status = result_code == 0 ? true: false;

                } catch (Exception x) {
                    Log.e(TAG, String.format("Could not send msg %s to %s. IOException: %s", msg, uri, x.getMessage()));
                    x.printStackTrace();
                }
            }
        };
        cmd.execute();
    }

    /**
     * The method connects to a specified IPv4 address and sends a message to SSL peer. The method uses native Android SSL API.
     * @param host Host.
     * @param msg Message.
     * @param listener This listener will be notified about result of sending this message (false - fail, true - success).
     */
    private void sendNativeAsyncMessage(final InetSocketAddress host, final String msg, SslCommandListener listener) {
        AsyncCommand cmd = new AsyncCommand() {
            boolean status = false;

            @Override
            protected void onPostExecute() {
                if (listener != null) {
                    listener.onResponseReceived(status);
                }
            }

            @Override
            protected void execInBackground() {
                String uri = "https://" + host.getAddress() + ":" + SSL_PORT;
                Log.d(TAG, String.format("Sending msg %s to %s...", msg, uri));

                SSLSocket connection = null;

                try {
                    connection = SSLFactory.createSslSocket(mContext);
                    connection.connect(host, 3000);
                    connection.startHandshake();

                    if (connection.isConnected()) {
                        OutputStream os = connection.getOutputStream();

                        Log.d(TAG, "Send SSL msg: " + msg);
                        os.write(msg.getBytes("US-ASCII"));
                        os.flush();

                        status = true;
                    }
                } catch (IOException x) {
                    Log.e(TAG, String.format("Could not send msg %s to %s. IOException: %s", msg, uri, x.getMessage()));
                    x.printStackTrace();
                } finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException e) { }
                    }
                }
            }
        };
        cmd.execute();
    }

    /**
     * A listener used to notify about sent message.
     */
    public interface SslCommandListener {
        void onResponseReceived(boolean status);
    }
}
