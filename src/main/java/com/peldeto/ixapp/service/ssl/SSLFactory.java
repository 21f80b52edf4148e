/*
 * Builds TLS endpoints from a single PKCS12 keystore packaged as an app raw resource, which
 * supplies both the client key material and the trusted certificates. getSSLContext and
 * getSslCertificateSocketFactory each create one shared object on first use and cache it behind
 * double-checked locking. Every socket-creating helper draws its socket from getSSLContext, so the
 * first successful call fixes the keys for the whole process. The helpers then limit the protocol
 * to TLSv1.2 and try to narrow the cipher suites to a single suite, falling back to the socket's
 * own list if that fails. The factory methods log failures and return null instead of throwing,
 * while the inner trust manager wraps the keystore's X509 trust manager so that every chain it
 * checks is logged.
 */
package com.peldeto.ixapp.service.ssl;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.os.Environment;

import com.peldeto.ixapp.log.applog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSLFactory provides wrapper functions for creating new SSL connections.
 *
 */
public class SSLFactory {
    /**
     * Log tag
     */
    private static final String TAG = SSLFactory.class.getSimpleName();

    /**
     * SSL protocol
     */
    public static final String SSL_PROTOCOL = "TLSv1.2";


    /**
     * Cipher
     */
    public static final String CIPHER = "TLS_RSA_WITH_AES_256_CBC_SHA";

    /**
     * Algorithm parameter for KeyFactory or TrustManagerFactory
     */
    public static final String ALGORITHM = "X509";

    /**
     * SSL keystore type
     */
    public static final String KEYSTORE_TYPE = "PKCS12";

    /**
     * Default SSL password for a keystore
     */
    public static final String KEYSTORE_PWD = "KEYSTORE_PASSWORD";

    /**
     * Default SSL raw id
     */
    public static final int KEYSTORE_RAW_ID = 0;

    /**
     * Default SSL handshake timeout (milliseconds)
     */
    public static final int HANDSHAKE_TIMEOUT = 3000;

    /**
     * SSLContext
     */
    private static volatile SSLContext mSSLContext;

    /**
     *
     * SSL client socket factory
     */
    private static volatile SSLCertificateSocketFactory mSocketFactory;


    /**
     * Returns SSL certificate socket factory.
     * @param context Android context
     * @return Client socket factory.
     */
    public static SSLCertificateSocketFactory getSslCertificateSocketFactory(Context context) {
        // Reading the volatile field without the lock is the fast path, and once the field is set
        // every caller sees a fully built factory. The second check inside the lock stops two
        // threads that both saw null from each building a factory.
        if (mSocketFactory == null) {
            // This lock is a different class object from the one getSSLContext locks on, so the
            // two caches are built independently of each other.
            synchronized (SSLCertificateSocketFactory.class) {
                if (mSocketFactory == null) {
                    // The argument is the handshake timeout in milliseconds, 3000 as set by
                    // HANDSHAKE_TIMEOUT.
                    SSLCertificateSocketFactory socketFactory = new SSLCertificateSocketFactory(HANDSHAKE_TIMEOUT);

                    try {
                        TrustManager[] trustManagers = null;

                        //Reading keyStore
                        KeyStore client = KeyStore.getInstance(KEYSTORE_TYPE);
                        // The stream is closed in finally, so it is released even when load
                        // throws, for example on a wrong password.
                        InputStream in = context.getResources().openRawResource(KEYSTORE_RAW_ID);
                        try {
                            client.load(in, KEYSTORE_PWD.toCharArray());
                        } finally {
                            in.close();
                        }

                        //Creating instance of key manager factory.
                        KeyManagerFactory kmf = KeyManagerFactory.getInstance(ALGORITHM);
                        // The password is needed again here to unlock the private key entries, not
                        // only to read the store.
                        kmf.init(client, KEYSTORE_PWD.toCharArray());
                        KeyManager[] keyManagers = kmf.getKeyManagers();

                        // A second, separate KeyStore is read from the same resource to supply the
                        // trust anchors.
                        KeyStore trust = KeyStore.getInstance(KEYSTORE_TYPE);
                        in = context.getResources().openRawResource(KEYSTORE_RAW_ID);
                        try {
                            trust.load(in, KEYSTORE_PWD.toCharArray());
                        } finally {
                            in.close();
                        }

                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(ALGORITHM);
                        // Initialising with this store makes the resulting trust managers accept
                        // chains anchored in its certificates rather than in the system store.
                        tmf.init(trust);
                        trustManagers = tmf.getTrustManagers();

                // Final init and init socket context.
                socketFactory.setKeyManagers(keyManagers);
                socketFactory.setTrustManagers(trustManagers);

                        // The factory is published only after it is fully configured. If any
                        // earlier step throws, the field stays null, the method returns null, and
                        // the next call retries from scratch.
                        mSocketFactory = socketFactory;
                    } catch (Exception e) {
                        Log.e(TAG, "Could not create a SSL context.");
                        e.printStackTrace();
                    }
                }
            }
        }

        return mSocketFactory;
    }

    /**
     * Create SSL context to start secure communications. The method allows setting other certificate.
     * @param context Android context.
     * @return SSLContext.
     */
    public static SSLContext getSSLContext(Context context) {
        if (mSSLContext == null) {
            // This uses its own lock and follows the same double-checked pattern as the socket
            // factory cache.
            synchronized (SSLContext.class) {
                if (mSSLContext == null) {
                    try {
                        //Reading keyStore
                        KeyStore client = KeyStore.getInstance(KEYSTORE_TYPE);
                        InputStream in = context.getResources().openRawResource(KEYSTORE_RAW_ID);
                        try {
                            client.load(in, KEYSTORE_PWD.toCharArray());
                        } finally {
                            in.close();
                        }

                        //Creating instance of key manager factory.
                        KeyManagerFactory kmf = KeyManagerFactory.getInstance(ALGORITHM);
                        kmf.init(client, KEYSTORE_PWD.toCharArray());
                        KeyManager[] keyManagers = kmf.getKeyManagers();

                        KeyStore trust = KeyStore.getInstance(KEYSTORE_TYPE);
                        in = context.getResources().openRawResource(KEYSTORE_RAW_ID);
                        try {
                            trust.load(in, KEYSTORE_PWD.toCharArray());
                        } finally {
                            in.close();
                        }

                        TrustManagerFactory tmf = TrustManagerFactory
                                .getInstance(ALGORITHM);
                        tmf.init(trust);
                        TrustManager[] trustManagers = tmf.getTrustManagers();

                        // Final init and init socket context.
                        SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
                        // A fresh SecureRandom seeds the handshakes, and the key and trust
                        // managers both come from the same keystore resource.
                        sslContext.init(keyManagers, trustManagers, new SecureRandom());
                        // The context is assigned only after init succeeds, so a failure leaves
                        // the field null and the next call tries again.
                        mSSLContext = sslContext;
                    } catch (Exception e) {
                        Log.e(TAG, "Could not create a SSL context.");
                        e.printStackTrace();
                    }
                }
            }
        }

        return mSSLContext;
    }

    /**
     * Creates new SSL socket. Host and port are unknown.
     * @param context Android context.
     * @return SSLSocket.
     */
    public static SSLSocket createSslSocket(Context context) {
        SSLSocket sslSocket = null;

        try {
            // If getSSLContext returned null, this line throws NullPointerException, which the
            // catch turns into a null result. The socket is not yet connected, so the caller must
            // connect it and start the handshake.
            sslSocket = (SSLSocket) getSSLContext(context).getSocketFactory().createSocket();

            // Only TLSv1.2 stays enabled, so a peer that offers only other versions fails the
            // handshake.
            sslSocket.setEnabledProtocols(new String[] { SSL_PROTOCOL });

            checkSocketCipherSuites(sslSocket);
        } catch (Exception e) {
            Log.e(TAG, String.format("Could not create a new SSL socket. Exception: %s", e.getMessage()));
            e.printStackTrace();
        }

        return sslSocket;
    }

    /**
     * Creates new SSL socket.
     * @param context Android context.
     * @param host Peer hostname.
     * @param port Peer port.
     * @return SSLSocket.
     */
    public static SSLSocket createSslSocket(Context context, String host, int port) {
        // The same null rules apply as in the unconnected variant; a peer that fails the host
        // name check also gives null.
        SSLSocket sslSocket = null;

        try {
            SSLSocketFactory sf = getSSLContext(context).getSocketFactory();
            // getByName resolves the host first, so an unknown name throws UnknownHostException
            // and the method returns null before any socket exists.
            injectHostname(InetAddress.getByName(host), host);

            // This overload connects to the host and port at once, unlike the one-argument
            // variant.
            sslSocket = (SSLSocket) sf.createSocket(host, port);

            sslSocket.setEnabledProtocols(new String[] { SSL_PROTOCOL });

            checkSocketCipherSuites(sslSocket);

            // SSLSocket checks no host name itself: the handshake runs here, and a peer whose
            // certificate doesn't name the host gets no socket.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                // The socket is closed and cleared before the throw, so the catch below only logs
                // and the caller gets null instead of an open socket.
                sslSocket.close();
                sslSocket = null;
                throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Could not create a new SSL socket. Exception: %s", e.getMessage()));
            e.printStackTrace();
        }

        return sslSocket;
    }

    /**
     * Creates a new server SSL socket on a specified port.
     * @param context Android context.
     * @param port Server port.
     * @return SSLServerSocket.
     */
    public static SSLServerSocket createSslServerSocket(Context context, int port) {
        SSLServerSocket socket = null;

        try {
            // createServerSocket binds the port immediately, so a port already in use throws and
            // the method returns null. The server presents the keystore's key material to clients.
            socket = (SSLServerSocket) getSSLContext(context).getServerSocketFactory().createServerSocket(port);
            socket.setEnabledProtocols(new String[] { SSL_PROTOCOL });
            checkServerSocketCipherSuites(socket);
        } catch (Exception e) {
            Log.e(TAG, String.format("Could not create a new SSL socket. Exception: %s", e.getMessage()));
            e.printStackTrace();
        }

        return socket;
    }

    /**
     * The enabled list is saved first because, when CIPHER is unsupported, the setter throws and
     * the catch puts the saved list back, leaving the socket usable with its earlier suites.
     */
    public static void checkSocketCipherSuites(SSLSocket socket){
        String[] enabledCiphers = socket.getEnabledCipherSuites();
        try {
            socket.setEnabledCipherSuites(new String[] { SSLFactory.CIPHER });
        } catch (Exception e) {
            Log.e(TAG,
                    String.format(
                            "Cipher suite %s is not supported!. Set enabled ciphers: %s",
                            SSLFactory.CIPHER, Arrays
                                    .toString(enabledCiphers)));
            socket.setEnabledCipherSuites(enabledCiphers);
        }
    }

    /**
     * This applies the same narrowing and fallback to a server socket, and accepted connections
     * take their suites from the resulting list.
     */
    public static void checkServerSocketCipherSuites(SSLServerSocket socket){
        String[] enabledCiphers = socket.getEnabledCipherSuites();
        try {
            socket.setEnabledCipherSuites(new String[] { SSLFactory.CIPHER });
        } catch (Exception e) {
            Log.e(TAG,
                    String.format(
                            "Cipher suite %s is not supported!. Set enabled ciphers: %s",
                            SSLFactory.CIPHER, Arrays
                                    .toString(enabledCiphers)));
            socket.setEnabledCipherSuites(enabledCiphers);
        }
    }

    /**
     * Force inject the host name into java.net.InetAddress instance.
     * @param inetAddress Address.
     * @param host Host.
     */
    private static void injectHostname(InetAddress inetAddress, String host) {
        try {
            // Reflection reaches the private hostName field of the resolved address and writes the
            // caller's name into it. Any failure, such as a missing field, is swallowed by the
            // empty catch.
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(inetAddress, host);
        }
        catch(Exception e) {}
    }

    /**
     * The class allows collecting information about accepted certificates.
     */
    public class MyX509TrustManager implements X509TrustManager {

        /**
         * Trust manager.
         */
        private X509TrustManager pkixTrustManager;

        /**
         * Key store.
         */
        private KeyStore mKeyStore;

        /**
         * Android context.
         */
        private Context mContext;

        /**
         * Certificates stored during session.
         */
        private X509Certificate[] certificates;

        /**
         * Constructor.
         * @param context Android context.
         * @throws Exception
         */
        public MyX509TrustManager(Context context) throws Exception {
            // The constructor loads the keystore into mKeyStore and keeps the first
            // X509TrustManager the factory offers as the delegate. If none is offered it throws,
            // so every constructed instance has a delegate.
            mContext = context;
            mKeyStore = KeyStore.getInstance(KEYSTORE_TYPE);

            InputStream in = mContext.getResources().openRawResource(KEYSTORE_RAW_ID);
            try {
                mKeyStore.load(in, KEYSTORE_PWD.toCharArray());
            } finally {
                in.close();
            }


            TrustManagerFactory tmf = TrustManagerFactory.getInstance(ALGORITHM);
            tmf.init(mKeyStore);

            TrustManager trustmanagers[] = tmf.getTrustManagers();
            for (int i = 0; i < trustmanagers.length; i++) {
                if (trustmanagers[i] instanceof X509TrustManager) {
                    pkixTrustManager = (X509TrustManager) trustmanagers[i];

                    Log.i(TAG, "Trusted certificates:");
                    printX509Certificates(pkixTrustManager.getAcceptedIssuers());

                    return;
                }
            }
            throw new Exception("Couldn't initialize MyX509TrustManager.");
        }



        /**
         * Checks a client trusted.
         * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[] certs, String authType)
         */
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            Log.i(TAG, "checkClientTrusted...");
            printX509Certificates(certs);

            // The chain is logged first and then the delegate decides; its CertificateException
            // propagates and rejects the peer.
            pkixTrustManager.checkClientTrusted(certs, authType);
        }

        /**
         * Checks a server trusted.
         * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[], String)
         */
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            Log.i(TAG, "checkServerTrusted...");
            printX509Certificates(certs);

            // As in checkClientTrusted, the delegate's verdict is final and this method only adds
            // logging.
            pkixTrustManager.checkServerTrusted(certs, authType);
        }

        /**
         * Saves certificate to a store.
         * @param cert Certificate.
         */
        public void storeCertificates(X509Certificate[] cert) {
            try {
                File extDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The file goes into the public Downloads directory under a fixed name, and
                // FileOutputStream overwrites any earlier file of that name.
                FileOutputStream out = new FileOutputStream(new File(extDir, "bks_hd_keystore.bks"));

                KeyStore localTrustStore = KeyStore.getInstance(KEYSTORE_TYPE);
                // Loading with null arguments creates an empty store, so the file holds only the
                // certificates passed in.
                localTrustStore.load(null, null);

                for (int i = 0 ; i < cert.length; i++) {
                    // Aliases follow array position, so three certificates become dev0, dev1 and
                    // dev2.
                    localTrustStore.setCertificateEntry("dev" + i, cert[i]);
                }
                localTrustStore.store(out, KEYSTORE_PWD.toCharArray());

                out.close();
            } catch (Exception e) {
                // Any failure is logged and swallowed, and the caller gets no sign that nothing
                // was written.
                Log.e(TAG, "Could not save certificate. Exception: " + e.getMessage());
            }
        }


        /**
         * getAcceptedIssuers method is used to enable other CAs
         * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            Log.i(TAG, "getAcceptedIssuers...");
            // A non-null certificates array takes precedence and replaces the keystore issuers
            // that this manager reports.
            return certificates == null? pkixTrustManager.getAcceptedIssuers() : certificates;
        }

        /**
         * Prints information about X509 certificates.
         * @param certificates List of certificates.
         */
        private void printX509Certificates(X509Certificate[] certificates) {
            // A null array is skipped, and an empty one produces no output.
            if (certificates != null) {
                for (int i = 0; i < certificates.length; i++) {
                    Log.i(TAG, "----- X509 Certificate [" + i + "]--------------------");
                    X509Certificate cert = certificates[i];
                    Log.d(TAG, "Version: " + cert.getVersion());
                    // The serial number is printed in base 16.
                    Log.d(TAG, "Serial Number: " + cert.getSerialNumber().toString(16));
                    Log.d(TAG, "Subject DN: " + cert.getSubjectDN());
                    Log.d(TAG, "Issuer DN: " + cert.getIssuerDN());
                    Log.d(TAG, "Not Before: " + cert.getNotBefore().toGMTString());
                    Log.d(TAG, "Not After: " + cert.getNotAfter().toGMTString());
                    Log.d(TAG, "Alg Name: " + cert.getSigAlgName());
                    // BigInteger reads the signature bytes as a signed two's-complement number, so
                    // a first byte of 0x80 or above prints with a leading minus sign.
                    Log.d(TAG, "Signature: " + new BigInteger(cert.getSignature()).toString(16));
                    PublicKey pk = cert.getPublicKey();
                    byte[] pkenc = pk.getEncoded();
                    String key = "";
                    // Each byte prints as a signed decimal followed by a space, so bytes 0x30 and
                    // 0x82 give "48 -126 ".
                    for (int j = 0; j < pkenc.length; j++)
                        key += pkenc[j] + " ";
                    Log.d(TAG, "Public Key. Algorithm - " + pk.getAlgorithm() + ", key : " + key);
                    Log.i(TAG, "----- END X509 Certificate [" + i + "]--------------------");
                }
            }
        }
    }
}
