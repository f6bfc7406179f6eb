/*
 * Registers the device with a server and keeps a short-lived local registration record. A dialog
 * collects a device name and secret key and stores them with an expiry two minutes ahead. saveData
 * encrypts that record with an RSA key pair kept in AndroidKeyStore under a fixed alias and writes
 * it to the private file appdata; readData and getIDRegistro reverse this. enviarRegistro and
 * validarRegistro use the record to send an HMAC-bearing, AES-encrypted control message over
 * TCPConn, then replace the record with the server's decrypted reply. Results reach the caller
 * only as Handler messages, so setHandler must run before any method that posts.
 */
package com.ralsadex.lib;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ralsadex.mobpedidos.General;
import com.ralsadex.mobpedidos.R;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;
import org.whispersystems.curve25519.Curve25519;
import org.whispersystems.curve25519.Curve25519KeyPair;

public class RegistroDispositivo {

    /**
     * Codes posted as empty Handler messages: GET_KEY after REG_APP_P1 is sent and the key pair
     * recreated, VALIDATE after the dialog is confirmed, OK after a successful validation, and
     * ERROR when both registration steps fail or an exception escapes the worker thread.
     */
    public static final int MESSAGE_REG_GET_KEY = 1000;
    public static final int MESSAGE_REG_VALIDATE = 2000;
    public static final int MESSAGE_REG_OK = 3000;
    public static final int MESSAGE_REG_ERROR = 9999;

    /**
     * Reloaded from AndroidKeyStore on every controlPK call, so no state carries over between
     * calls.
     */
    private KeyStore keyStore;
    private final int MAX_REG = 2;
    /**
     * Serves as the sender id in the P1/P2 messages, as FingerPrint in the control JSON and as the
     * first half of the HMAC message.
     */
    public String android_id;
    /**
     * Set only by controlPK; encryptRSA and decryptRSA depend on these, so saveData and readData
     * call controlPK first.
     */
    private PrivateKey private_key;
    private String device_name;
    private PublicKey public_key;

    private final Context context;
    /**
     * Single keystore alias shared by all key operations; deleting it makes any existing appdata
     * undecryptable, because the new key pair cannot decrypt the old ciphertext.
     */
    private final String alias = "ntmobilepedidos";//pk
    private Handler handler;

    /**
     * Filled either by the dialog or by getIDRegistro; it is the HMAC key and the password for AES
     * key derivation, and it stays null until one of those runs.
     */
    private String random_secret_key;

    public RegistroDispositivo(Context context){
        this.context = context;
        // ANDROID_ID is read once here and reused for every message this instance sends.
        android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Must be set before enviarRegistro, the dialog or validarRegistro with Notify, since they
     * post to it without a null check.
     */
    public void setHandler (Handler h) {
        //es para enviar mensajes al principal
        handler = h;
    }

    /**
     * Runs on its own thread because TCPConn connects and blocks. It first tries phase P2
     * (validate an unexpired stored record) and falls back to phase P1 (announce the device and
     * recreate the key pair). Exactly one of OK, GET_KEY or ERROR is posted per call.
     */
    public void enviarRegistro() {

        Thread t = new Thread() {

            public void run() {
                TCPConn tcp ;
                boolean ok = false;

                try {
                    // P2 is attempted only when a stored record exists and is not yet expired.
                    if (getIDRegistro()) {
                        tcp = new TCPConn(General.param.servidor, General.param.puerto, context);
                        if (tcp.IsOpen) {
                            if (tcp.sendMsg(Utils.getMsgJSON("REG_APP_P2", android_id, android_id, context))) {
                                if (validarRegistro(tcp)) {
                                    ok = true;
                                }
                            }
                        }
                        // Each connection is closed before the fallback opens a fresh one, so at
                        // most one socket is open at a time.
                        tcp.close();
                    }

                    if (!ok) {
                        tcp = new TCPConn(General.param.servidor, General.param.puerto, context);
                        if (tcp.IsOpen) {
                            if (tcp.sendMsg(Utils.getMsgJSON("REG_APP_P1", android_id, android_id, context))) {
                                //Elimina PK de android y crea una nueva.
                                if (controlPK(true)) {
                                    // GET_KEY is posted only if the key pair was deleted and
                                    // recreated successfully; otherwise ok stays false and ERROR
                                    // follows below.
                                    handler.sendEmptyMessage(MESSAGE_REG_GET_KEY);
                                    ok = true;
                                }
                            }
                        }
                        tcp.close();
                        if (!ok)
                            handler.sendEmptyMessage(MESSAGE_REG_ERROR);
                    }
                    else{
                        handler.sendEmptyMessage(MESSAGE_REG_OK);
                    }

                }catch (Exception e){
                    // Any unexpected exception ends the attempt with ERROR.
                    Utils.debug("RD", "Error enviarRegistro: " + e.getMessage());
                    handler.sendEmptyMessage(MESSAGE_REG_ERROR);
                }

            }

        };  t.start();

    }

    /**
     * Shows a dialog and therefore must run on the UI thread. The device name is prefilled from
     * getPhoneName and the key field starts empty.
     */
    public void ingresarClaveRegistro(){
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dlgreg, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set dlgreg layout to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText device_name_editText = (EditText) promptsView.findViewById(R.id.ed_Nombre);
        device_name_editText .setInputType(InputType.TYPE_CLASS_TEXT);
        device_name_editText.setText(getPhoneName());

        final EditText userInput = (EditText) promptsView.findViewById(R.id.ed_Clave);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        userInput.setText("");

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Hecho",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Worked example: confirming at 10:15:30 stores a date whose time
                                // part is 10:17:30, and getIDRegistro accepts the record only
                                // until then.
                                random_secret_key = userInput.getText().toString();
                                device_name = device_name_editText.getText().toString();
                                //guardar localmente, con vencimiento (2 minutos)
                                Calendar c = Calendar.getInstance();
                                c.add(Calendar.MINUTE , 2);
                                Date new_date = c.getTime();
                                SimpleDateFormat dt1;
                                dt1 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                                String formattedDate = dt1.format( new_date);
                                try {
                                    JSONObject temp = new JSONObject();
                                    temp.put("device_name", device_name);
                                    temp.put("secretkey", random_secret_key);
                                    temp.put("date", formattedDate);
                                    // Overwrites any earlier record. A failure here is only
                                    // logged, and VALIDATE is still posted, so validation then
                                    // finds no valid record.
                                    saveData(temp.toString().getBytes());
                                }catch (Exception e){
                                    Utils.debug("RD", e.getMessage());
                                }
                                handler.sendEmptyMessage(MESSAGE_REG_VALIDATE);
                            }
                        })
                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Cancelling posts no message, so the caller's registration flow
                                // simply stops.
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        try {
            // show it
            alertDialog.show();
        }catch (Exception e){
            Utils.debug("RD", e.getMessage());
        }


    }

    /**
     * Prefers the Bluetooth adapter name. If there is no adapter (getDefaultAdapter returns null
     * and the NPE is caught) or the name is null, it uses Build.DISPLAY instead.
     */
    public String getPhoneName() {
        String name = null;
        try {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            name = myDevice.getName();
        }catch (Exception e){
            Utils.debug("RD", e.getMessage());
        }

        if (name == null){
            name = Build.DISPLAY;
        }
        return name;
    }

    /**
     * Same check without posting OK; enviarRegistro posts its own result.
     */
    public boolean validarRegistro(TCPConn tcp){
        //metodo de sobrecarga
        return validarRegistro(tcp, false);
    }

    /**
     * Reads the stored record, sends an encrypted control message on an already-open connection,
     * and on any reply except the error literal decrypts it and saves it as the new record.
     * Returns true only when that save path is reached; every failure is logged and yields false.
     */
    public boolean validarRegistro(TCPConn tcp, Boolean Notify){
        boolean OK = false;

        // Re-reading the record restores random_secret_key and device_name, which getControlData
        // needs.
        if (getIDRegistro()){
            //Tiene algo guardado
            String CtrlData;
            String serverResp;
            try {
                CtrlData = getControlData();
                if(!CtrlData.equals("")) {
                    // The byte[] overload is used, so the server gets a decimal length line
                    // followed by the ciphertext; the reply is read as a length-prefixed gzip
                    // frame.
                    tcp.sendMsg(CtrlData.getBytes());
                    serverResp = tcp.readMsg();
                    // An empty reply (a readMsg failure) is not this literal; it then fails to
                    // parse as CipherTextIvMac, the exception is caught and false is returned.
                    if (serverResp.equals("REG_APP_CONTROL_ERROR")){
                        Utils.debug("RD", "ERROR " + serverResp);
                    }
                    else{
                        //SUCCESS

                        // ** decifrar debe ser igual al algoritmo de  -->getControlData()  ** //
                        String strSalt = "1234";
                        // The salt and password must match getControlData, or the derived keys
                        // differ and decryption fails its integrity check.
                        byte[] salt = Base64.decode(strSalt, Base64.DEFAULT);

                        AesCbcWithIntegrity.SecretKeys SKEK = AesCbcWithIntegrity.generateKeyFromPassword(random_secret_key, salt);
                        AesCbcWithIntegrity.CipherTextIvMac CTM = new AesCbcWithIntegrity.CipherTextIvMac(serverResp);
                        String plainText = AesCbcWithIntegrity.decryptString(CTM, SKEK);
                        // The server's plaintext replaces the local record; getIDRegistro later
                        // parses it and needs device_name, secretkey and date fields.
                        saveData(plainText.getBytes());

                        OK = true;

                        if (Notify){
                            handler.sendEmptyMessage(MESSAGE_REG_OK);
                        }
                    }
                }
            }catch (Exception e){
                Utils.debug("RD", e.getMessage());
            }
        }
        return OK;
    }

    /**
     * Builds the encrypted control message: an HMAC-SHA256 over "android_id:UUID" keyed with the
     * secret key, packed into JSON and encrypted with a key derived from the same secret. Returns
     * "" on any failure, which validarRegistro treats as nothing to send.
     */
    private String getControlData(){
        try{
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            // A fresh random UUID per call makes each control message and its HMAC differ.
            String UUID = java.util.UUID.randomUUID().toString().toUpperCase();

            // 1 - Create an HMAC_SHA_256.
            String message = android_id +":"+ UUID;
            // The HMAC key is the UTF-8 bytes of the secret; a null secret throws here and the
            // method returns "".
            SecretKeySpec secret_key = new SecretKeySpec(random_secret_key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // 2 - Extract the Hmac_Sha_256 bytes using doFinal and getBytes
            String HMAC256 = Utiles.bytesToHex(sha256_HMAC.doFinal(message.getBytes(StandardCharsets.UTF_8))).toUpperCase();

            JSONObject temp = new JSONObject();
            temp.put("FingerPrint", android_id );//identificador
            temp.put("device_name", device_name);//identificador
            temp.put("UUID", UUID );//nro rand
            temp.put("HMAC256", HMAC256 );

            // ** cifrar **
            String strSalt = "1234";
            byte[] salt = Base64.decode(strSalt, Base64.DEFAULT);
            AesCbcWithIntegrity.SecretKeys SKEK = AesCbcWithIntegrity.generateKeyFromPassword(random_secret_key, salt);
            AesCbcWithIntegrity.CipherTextIvMac CTM = AesCbcWithIntegrity.encrypt(temp.toString().getBytes(), SKEK);

            // The library's text form of IV, ciphertext and MAC; validarRegistro parses the
            // server's reply with the matching CipherTextIvMac constructor.
            return CTM.toString();
        }catch (Exception e){
            Utils.debug("RD", "getControlData error: "+e.getMessage());
        }
        return "";
    }

    /**
     * AES/CBC/PKCS5 with a constant IV; secret_key must be 16, 24 or 32 bytes, or init throws.
     */
    public String encryptAES(String strToEncrypt, byte[] secret_key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(secret_key, "AES");

        IvParameterSpec ivSpec=new IvParameterSpec("AAAAAAAAAAAAAAAA".getBytes(StandardCharsets.UTF_8));
        // IV is now "AAAAAAAAAAAAAAAA"

        cipher.init(Cipher.ENCRYPT_MODE,keySpec, ivSpec);

        // URL_SAFE without NO_WRAP still inserts line breaks in long output.
        String encryptedString = Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE);

        return encryptedString;
    }

    /**
     * Ensures an RSA key pair exists under the alias and caches both keys. With Force, it deletes
     * the existing pair first so a new one is generated. Returns true only when both keys were
     * loaded.
     */
    private boolean controlPK(Boolean Force){
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded (with a null parameter) before any entry can be
            // queried.
            keyStore.load(null);
            if(Force){
                //esto elimina los claves KS existentes.
                if (keyStore.containsAlias(alias)){
                    keyStore.deleteEntry(alias);
                }
            }
            // Cleared first so that a failure below leaves no stale key from an earlier call.
            private_key = null;
            public_key = null;
            try {
                if (!keyStore.containsAlias(alias)) {
                    // Create new key if needed
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // A 100-year certificate validity keeps the generated pair usable without
                    // renewal.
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

                    KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    kpGen.initialize(spec);
                    kpGen.generateKeyPair();
                }

                // The cast assumes the alias holds a private-key entry, which is what the
                // generator above creates.
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
                private_key = privateKeyEntry.getPrivateKey();

                Certificate cert = privateKeyEntry.getCertificate();
                public_key = cert.getPublicKey();

                return true;
            }catch (Exception e){
                Utils.debug("RD", "Error keystore: "+e.getMessage());
            }
        }catch (Exception e){
            Utils.debug("RD", "Error AndroidKeyStore: "+e.getMessage());
        }
        return false;
    }

    /**
     * Encrypts the whole record in one RSA block. With a 2048-bit key and PKCS#1 padding, input
     * over 245 bytes makes doFinal throw; that is only logged, and nothing is written.
     */
    private void saveData(byte[] data){
        try {
            if (controlPK(false)){
                byte[] encryptedData = this.encryptRSA(data);
                try {
                    // MODE_PRIVATE replaces any previous contents of appdata.
                    FileOutputStream fOut = context.openFileOutput("appdata", Context.MODE_PRIVATE);
                    fOut.write(encryptedData);
                    fOut.close();

                }catch (Exception e){
                    e.printStackTrace();
                    Utils.debug("RD", "Error saveData: "+e.getMessage());
                }
            }

        }catch (Exception e){
            Utils.debug("RD", "pruebaKS: "+e.getMessage());
        }
    }

    /**
     * Returns the decrypted record, or "" when the file is missing, the key pair changed or
     * decryption fails.
     */
    private String readData(){
        try {
            if (controlPK(false)){
                String data = "";
                FileInputStream fis = context.openFileInput("appdata");
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                // Joining the lines drops the line breaks that Base64.DEFAULT inserted, leaving
                // contiguous Base64 for decryptRSA.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();

                String tmp = decryptRSA(data.getBytes());
                return tmp;
            }
        }catch (Exception e){
            e.printStackTrace();
            Utils.debug("RD", "Error readData: "+e.getMessage());
        }
        return "";
    }

    /**
     * Returns true only for a readable, parseable record whose expiry is not yet past. device_name
     * and random_secret_key are assigned even when the record turns out to be expired.
     */
    public boolean getIDRegistro(){
        String data = readData();
        if (!data.equals("")) {
            //este json contiene los datos de acceso local, ej:
            // {"device_name":"***", "secretkey":"******", "date":"yyyyMMdd HH:mm:ss"}
            try {
                JSONObject jReg = new JSONObject(data);
                device_name = jReg.getString("device_name");
                random_secret_key = jReg.getString("secretkey");

                SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                Date v = dt.parse(jReg.getString("date"));//vencimiento

                String t = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format( v);
                Utils.debug("RD", "Vencimiento: " + t);

                Calendar cal = Calendar.getInstance();//fecha actual
                //Si tiene vencimiento y esta vencido...
                if (v.before(cal.getTime())){
                    Utils.debug("RD", "ID Registro VENCIDO");
                    return false;
                }else {
                    return true;
                }

            }catch (Exception e){
                Utils.debug("RD", "Error getIDRegistro: "+e.getMessage());
            }

        }
        return false;
    }

    /**
     * The output is Base64 text bytes, which readData reads back as lines.
     */
    private byte[] encryptRSA(byte[] data) throws Exception{
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, public_key);
        byte[] cipherText = cipher.doFinal(data);

        return Base64.encode(cipherText, Base64.DEFAULT);
    }

    /**
     * Trimming removes surrounding whitespace from the decrypted text.
     */
    private String decryptRSA(byte[] data)throws Exception{
        byte[] dats = Base64.decode(data, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, private_key);
        byte[] decryptedBytes = cipher.doFinal(dats);
        String decryptedString = new String(decryptedBytes);
        return decryptedString.trim();
    }

    /**
     * Exercises the Curve25519 library and logs timing, keys, a shared secret and a signature
     * check; it affects no fields.
     */
    public void Test(){
        try{
            long ini;
            long fin;

            ini = System.currentTimeMillis();


            Curve25519 cipher = Curve25519.getInstance(Curve25519.BEST);

            Curve25519KeyPair keyPair;
            // Keys come from the JAVA provider, while agreement and signing run through the BEST
            // instance created above.
            keyPair = Curve25519.getInstance(Curve25519.JAVA).generateKeyPair();

            byte[] privateKey = keyPair.getPrivateKey();

            byte[] publicKey = keyPair.getPublicKey();

            //AGREEMENT (clave compartida)
            byte[] shared =  cipher.calculateAgreement(publicKey, privateKey);

            //firma de un mensaje
            byte[] message = "mensage".getBytes();
            byte[] signature =  cipher.calculateSignature(privateKey, message);

            //verificacion de la firma con la clave publica
            boolean validSignature =  cipher.verifySignature(publicKey, message, signature);

            //tiempo transcurrido
            fin = System.currentTimeMillis() - ini;

            Utils.debug("RD", "ini: "+ini);
            Utils.debug("RD", "fin: "+fin);

            Utils.debug("RD", "privateKey: "+new String(Base64.encode(privateKey, Base64.DEFAULT)));
            Utils.debug("RD", "publicKey: "+new String(Base64.encode(publicKey, Base64.DEFAULT)));
            Utils.debug("RD", "shared: "+new String(Base64.encode(shared, Base64.DEFAULT)));

            Utils.debug("RD", "validSignature: "+validSignature);

            //----- TEST -----
            byte[] privateKSDecripted = android.util.Base64.decode("eIhKC8CP78141UM5OJzTiCZmDfEByyT3wztEOIYzH0U=".getBytes(), android.util.Base64.DEFAULT);
            byte[] publicKSDecripted = android.util.Base64.decode("yScViZr67HSpb5mWG/Ij0yCFAmwCqdYB9nxLasej/0g=".getBytes(), android.util.Base64.DEFAULT);
            
            // sharedAB pairs this public key with the first decoded private key; the second
            // decoded value is only logged in hex.
            byte[] publicServDecripted = android.util.Base64.decode("20rHDhuOi3gMSXUNTrxRQjrr3k0P6TFIFvJlcYME114=".getBytes(), android.util.Base64.DEFAULT);
            //SHARED /KEY
            byte[] sharedAB =  cipher.calculateAgreement(publicServDecripted, privateKSDecripted);

            Utils.debug("RD", "sharedAB: "+new String(Base64.encode(sharedAB, Base64.DEFAULT)));
            Utils.debug("RD", "Hex privateKeyA: "+Utiles.bytesToHex(privateKSDecripted).toUpperCase());
            Utils.debug("RD", "Hex publicKeyA: "+Utiles.bytesToHex(publicKSDecripted).toUpperCase());
            Utils.debug("RD", "Hex publicKeyB: "+Utiles.bytesToHex(publicServDecripted).toUpperCase());
            Utils.debug("RD", "Hex sharedAB: "+Utiles.bytesToHex(sharedAB).toUpperCase());
        }catch (Exception e){
            Utils.debug("RD", "error test"+e.getMessage());
        }
    }

}
