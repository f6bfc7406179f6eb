/*
 * Registers the device with a server over TLS and exchanges keys with it. postDataPython copies
 * its arguments into static fields, then starts a background thread that first ensures an RSA key
 * pair exists in the Android keystore. The thread then connects using a trust store built from one
 * PEM certificate in the app's raw resources. Every message on that connection is a 4-byte length
 * followed by bytes: the device sends its public key, receives the server's key, sends device
 * details encrypted with it, and decrypts the reply with its private key. A value from the reply,
 * together with the device id, derives AES keys with AesCbcWithIntegrity, which encrypt a fixed
 * test message sent last.
 */
package com.ralsadex.lib;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.ralsadex.mobpedidos.R;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

public class UtilSSL {
    /**
     * Controls whether debug writes to the log at error level under the tag JSON.
     */
    static boolean debug_app   = true; 
    static boolean reset_keys  = false;
    static Context context     = null;
    static KeyStore keyStore   = null;
    static String app_version = "";
    static int certificado_ssl = 0;
    static String ssl_server   = "";
    static int ssl_port        = 0;
    static String alias = null;

    public static void debug(String text){
        if (debug_app) Log.e("JSON", text);
    }

    /**
     * Returns at once; all network work runs on the new thread, and its errors are only logged, so
     * the caller gets no result or error back.
     */
    public static void postDataPython(final Context _context, final String _ssl_server, final int _ssl_port,  final String _app_version, final String _alias, final int _certificado_ssl, byte[] _android_id, final boolean _reset_keys){

        final String android_id;

        certificado_ssl = _certificado_ssl;
        context     = _context;
        app_version = _app_version;
        ssl_server  = _ssl_server;
        ssl_port    = _ssl_port;
        alias       = _alias;
        reset_keys  = _reset_keys;
        // The device id bytes become text through the platform default charset, and that text is
        // both sent and used in the key derivation.
        android_id  = new String(_android_id);

        new Thread(new Runnable() {
            public void run() {
                try {

                        // Must run first because it sets public_key and private_key; if it fails,
                        // public_key stays null, the next line throws, and the outer catch prints
                        // the stack trace.
                        controlPK();

                        byte[] encodedPublicKey = public_key.getEncoded();

                        try {

                            Socket socket = getConnection(ssl_server,ssl_port);
                            DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
                            DataInputStream  in  = new DataInputStream(  socket.getInputStream() );

                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                            String manufacturer        = Build.MANUFACTURER;
                            String model               = Build.MODEL;
                            String version             = Build.VERSION.RELEASE;

                            // Device details keyed by numeric strings: app name, version, device
                            // id, local timestamp, manufacturer, model and OS release.
                            JSONObject json = new JSONObject();
                            json.put("1000", context.getResources().getString(R.string.app_name));
                            json.put("1010", app_version);
                            json.put("1020", android_id);
                            json.put("1030", formatter.format(new Date()));
                            json.put("1040", manufacturer);
                            json.put("1050", model);
                            json.put("1060", version);

                            debug(json.toString());
                            debug("" + json.toString().length() );

                            // The device's key goes out as raw X.509-encoded bytes, while the
                            // server's key comes back as PEM text that encryptRSA parses.
                            sendMsg(out, encodedPublicKey);

                            String public_key_server = new String( readMsg(in) );
                            debug("Clave Publica\n" + public_key_server);

                            byte[] data = json.toString().getBytes();

                            byte[] encrypted_json_data = UtilSSL.encryptRSA( public_key_server, data );
                            sendMsg(out, encrypted_json_data );

                            // The reply must be Base64 of an RSA block made with this device's
                            // public key, holding JSON with fields "1000", "1020" and "9999";
                            // getString throws if one is missing.
                            byte[] encrypted_response= readMsg(in);
                            String clearData = decryptRSA( private_key, encrypted_response);
                            JSONObject response = new JSONObject( clearData );
                            debug("Respuesta Server: " + response.getString("1000") );
                            debug("Respuesta Server: " + response.getString("1020") );

                            String key_private = response.getString("9999");
                            // The server's "9999" value and the device id derive the AES
                            // encryption and integrity keys; the ciphertext is sent in its string
                            // form.
                            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword( android_id, key_private);

                            byte[] mensaje = "PRUEBA UNO".getBytes();
                            AesCbcWithIntegrity.CipherTextIvMac code = AesCbcWithIntegrity.encrypt(mensaje, keys);
                            byte[] data_encrypt = code.toString().getBytes();
                            sendMsg(out, data_encrypt );

                            in.close(); out.close();

                        }

                        catch(Exception e) {
                          debug("Exception: " + e.toString() );
                        }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    static PublicKey public_key    = null;
    static PrivateKey private_key  = null;

    /**
     * Loads the Android keystore, deletes the alias entry first when reset_keys is set, creates a
     * 2048-bit RSA pair if none exists, and loads both keys into the static fields. Returns true
     * only when both keys were read; a keystore that cannot load returns false without logging.
     */
    public static boolean controlPK() {
        boolean ok = false;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (reset_keys == true) {
                debug("controlPK: reset_keys = true");
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias);
                }
            } else debug("controlPK: reset_keys = false");

            debug("controlPK: alias " + alias );
            private_key = null;
            public_key = null;

            try {
                if (!keyStore.containsAlias(alias)) {
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // The pair's self-signed certificate is valid from now for 100 years.
                    end.add(Calendar.YEAR, 100);
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setKeyType("RSA")
                            .setKeySize(2048)
                            .setSubject(new X500Principal("CN=test"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    kpGenerator.initialize(spec);
                    kpGenerator.generateKeyPair();
                    debug("controlPK: nuevo alias " + alias );
                }
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                debug("controlPK: recuperar claves OK" );

                private_key = privateKeyEntry.getPrivateKey();
                public_key = privateKeyEntry.getCertificate().getPublicKey();

                ok = true;
            } catch (Exception e) {
                debug("controlPK: " + Log.getStackTraceString(e));
            }

        } catch (Exception e) {
        }
        return ok;
    }

    public static void sendMsg(DataOutputStream outputStream, byte[] message) throws IOException {
        // DataOutputStream.writeInt writes the length as 4 big-endian bytes, and the payload
        // follows unchanged.
        outputStream.writeInt(message.length);
        outputStream.write(message);
    }

    /**
     * Reads one frame written by sendMsg: a negative length is rejected, and reading stops exactly
     * at the declared length, so the next frame stays in the stream.
     */
    public static byte[] readMsg(DataInputStream inputStream) throws IOException {
        int length = inputStream.readInt();
        if (length < 0) {
            throw new IOException("Invalid message length: " + length);
        }
        // Capacity is capped at 8192 so a large declared length is not allocated up front. A
        // 20000-byte frame takes at least three reads, such as 8192, 8192 and 3616.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop subtracts what actually arrived;
            // -1 before the end means the peer closed mid-frame.
            int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Strips the PEM BEGIN and END lines, decodes the Base64 body as an X.509 public key, and
     * encrypts with RSA-OAEP through the BC provider in one doFinal, so data must fit in one block
     * for the key size. Returns the ciphertext Base64-encoded.
     */
    public static byte[] encryptRSA(String base_public_key, byte[] data) throws Exception {
        byte[] cipherText;
        byte[] encoded = Base64.decode(base_public_key.replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----",""), Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey =  keyFactory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        cipherText = cipher.doFinal(data);
        return Base64.encode(cipherText,Base64.DEFAULT);
    }

    /**
     * Applies the raw RSA operation with no padding removal, so the whole block comes back; its
     * leading zero bytes become NUL characters, which trim drops along with other leading and
     * trailing control characters and spaces.
     */
    public static String decryptRSA(PrivateKey private_key, byte[] data) throws Exception {
        byte[] dataToDecrypt = Base64.decode(data, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, private_key);
        byte[] decryptedData = cipher.doFinal(dataToDecrypt);
        return new String(decryptedData).trim();
    }

    /**
     * The TLS context trusts only the certificate from loadPEMTrustStore, and the socket connects
     * as it is created. Any failure in setup or connecting is rethrown as an IOException with the
     * cause attached.
     */
    private static Socket getConnection(final String server, final int port) throws IOException {
        Socket ret = null;

        try {
            KeyStore keyStore = loadPEMTrustStore();

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);

            ret = (SSLSocket) sc.getSocketFactory().createSocket(server, port);

        } catch (Exception e) {
            throw new IOException("Could not connect to SSL Server", e);
        }

        return ret;
    }

    /**
     * Builds an in-memory trust store of the platform default type holding only this certificate,
     * stored under its subject name as alias.
     */
    private static KeyStore loadPEMTrustStore() throws Exception {
        // load the new certificate
        byte[] cert = loadPemCertificate();
        // parse the certificate
        ByteArrayInputStream bain = new ByteArrayInputStream(cert);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert0;
        cert0 = (X509Certificate)cf.generateCertificate(bain);

        // create an empty trust store
        String certname = cert0.getSubjectX500Principal().getName();
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore trustStore = KeyStore.getInstance(keyStoreType);
        trustStore.load(null);
        // import the cert
        trustStore.setCertificateEntry(certname, cert0);

        return trustStore;
    }

    /**
     * Reads raw resource certificado_ssl, so context must already be set. Lines starting with "--"
     * (the PEM markers) are dropped and the rest is joined and Base64-decoded to DER bytes. The
     * reader is closed in finally even when decoding throws.
     */
    static byte[] loadPemCertificate() throws IOException {
        BufferedReader r = null;
        byte[] decoded;
        try {
            InputStream certificateInputStream = context.getResources().openRawResource( certificado_ssl );
            // strip PEM prefix and suffix and decode
            r = new BufferedReader( new InputStreamReader(certificateInputStream));
            StringBuilder builder = new StringBuilder();
            String line = r.readLine();
            while (line != null) {
                if (!line.startsWith("--")) {
                    builder.append(line);
                }
                line = r.readLine();
            }
            decoded = Base64.decode(builder.toString(), Base64.DEFAULT);
        } finally {
            if (r!=null) r.close();
        }
        return decoded;
    }


}
