/*
 * Prints the same marker-based text jobs as the network printer, but over the Bluetooth socket
 * inherited from BasePrinterBT. print(msg, copias, imagen) composes an optional image into bmp and
 * calls print(msg, copias). That method returns at once when isConnected() is false; otherwise it
 * takes and clears bmp and writes on a background thread. For each copy it sends an init sequence,
 * each line or style change, the image and two blank lines, with no cut command. The inherited
 * socket is not closed here, style parameters are shared static Command arrays edited in place,
 * and errors are only logged.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.ralsadex.lib.Utiles;
import com.ralsadex.zj.Command;
import com.ralsadex.zj.PrintPicture;

import java.io.OutputStream;

class PrinterVoxlinkBT extends BasePrinterBT {

    /**
     * Image hand-off from print(msg, copias, imagen) to the next print(msg, copias).
     */
    Bitmap bmp = null;

    PrinterVoxlinkBT(Context context)
    {
        super(context);
    }

    public void print(String msg, int copias, byte[] imagen) {

        // The image is scaled to 150x150 and drawn over the firma resource. The result stays in
        // bmp until the next print(msg, copias) takes it.
        if (imagen != null ) {
            try {
                Bitmap myBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imagen, 0, imagen.length), 150, 150, true);

                Bitmap firma_bmp = BitmapFactory.decodeResource(context.getResources(), R.raw.firma);

                // A new mutable bitmap is needed because a Canvas cannot draw on the immutable
                // decoded resource.
                bmp = Bitmap.createBitmap(firma_bmp.getWidth(), firma_bmp.getHeight(), firma_bmp.getConfig());
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(firma_bmp, 0f, 0f, null);
                canvas.drawBitmap(myBitmap, 0f, 0f, null);
            } catch (Exception ex) {
                Log.e("BMP", ex.getMessage());
            }
        }

        // Runs even when decoding failed, printing the text without an image.
        print(msg, copias);
    }

    public void print(String msg, int copias) {

        // Returning here leaves bmp untouched, so an image set for this job is printed by the next
        // connected print call.
        if (!isConnected())
            return;

        // split drops trailing empty strings, so trailing blank lines in msg do not print.
        final String[] ln = msg.split("\n");
        // The final local ties the image to this job; clearing the field keeps a later job without
        // an image from reusing it.
        final Bitmap firma = bmp;
        bmp = null;

        Thread thread = new Thread() {
            public void run()
            {
                try
                {
                    // The thread reads mBluetoothSocket when it runs; a failure getting the stream
                    // ends in the catch below.
                    OutputStream os = mBluetoothSocket.getOutputStream();
                    for (int i=1;i<=copias;i++) {

                        // The static Command arrays keep their parameter at index 2. They are
                        // reset for every copy so an earlier style does not leak in.
                        // Code table 16 is WPC1252, the encoding of the text below.
                        Command.ESC_t[2] = 0x10;
                        Command.ESC_Align[2] = 0x00;
                        Command.GS_ExclamationMark[2] = 0x00;
                        Command.ESC_E[2] = 0x00;
                        byte[] labelCurrent = Utiles.byteArraysToBytes(new byte[][]{
                                Command.ESC_Init,
                                Command.ESC_t,
                                Command.FS_dot,
                                Command.GS_ExclamationMark,
                                Command.ESC_Align,
                                Command.ESC_E
                        });
                        SendDataByte(os, labelCurrent);

                        for (int n = 0; n < ln.length; n++) {
                            String l = ln[n];
                            boolean isInstruc = false;
                            // Only exact whole-line matches are style markers; any other line,
                            // including one with extra spaces, prints as text.
                            if (l.equals("@NORMAL")) {
                                Command.ESC_Align[2] = 0x00;
                                Command.GS_ExclamationMark[2] = 0x00;
                                Command.ESC_E[2] = 0x00;
                                isInstruc = true;
                            }

                            if (l.equals("@NEGRITA")) {
                                Command.ESC_Align[2] = 0x00;
                                Command.GS_ExclamationMark[2] = 0x00;
                                Command.ESC_E[2] = 0x01;
                                isInstruc = true;
                            }

                            if (l.equals("@TITULO")) {
                                Command.ESC_Align[2] = 0x01;
                                Command.GS_ExclamationMark[2] = 0x11;
                                Command.ESC_E[2] = 0x00;
                                isInstruc = true;
                            }

                            if (!isInstruc) {
                                l = l + "\n";
                                SendDataByte(os, l .getBytes("cp1252"));
                            } else {
                                // A marker resends only the three style commands, keeping the code
                                // table set by the copy's init sequence.
                                labelCurrent = Utiles.byteArraysToBytes(new byte[][]{
                                        Command.GS_ExclamationMark,
                                        Command.ESC_Align,
                                        Command.ESC_E
                                });
                                SendDataByte(os, labelCurrent);
                            }

                        }

                        if (firma != null) {
                            byte[] cmd = PrintPicture.POS_PrintBMP(firma, 384, 0);
                            SendDataByte(os, cmd);
                        }

                        // Two line feeds separate copies; no cut command is sent.
                        SendDataByte(os, "\n\n" .getBytes("cp1252") );
                    }


                }
                catch (Exception e) {
                    Log.e(TAG, "error print: "+e.getMessage());
                }
            }
        };
        thread.start();
    }


    /**
     * Unlike print, this has no isConnected check; a failure getting the stream is caught and
     * logged. It leaves ESC_t at table 0, which print resets for each copy.
     */
    public void test(){

        Thread thread = new Thread() {
            public void run()
            {
                try
                {
                    OutputStream os = mBluetoothSocket.getOutputStream();
                    SendDataByte(os, Command.ESC_Init );

                    Command.ESC_t[2] = 0x00;
                    SendDataByte( os, Command.ESC_t );
                    SendDataByte( os, Command.FS_dot );
                    Command.ESC_Align[2] = 0x01;
                    SendDataByte( os, Command.ESC_Align );
                    Command.GS_ExclamationMark[2] = 0x11;
                    String label = "Felicitaciones\n\n";
                    SendDataByte( os, Command.GS_ExclamationMark );
                    SendDataByte( os, label .getBytes("cp1252") );

                    Command.ESC_Align[2] = 0x00;
                    SendDataByte( os, Command.ESC_Align );
                    Command.GS_ExclamationMark[2] = 0x00;
                    SendDataByte( os, Command.GS_ExclamationMark );
                    label = "La comunicacion entre el dispositivo y la impresora bluetooth a sido creada exitosamente.\n\n\n";
                    SendDataByte( os, label .getBytes("cp1252") );

                }
                catch (Exception e)
                {
                    Log.e(TAG, "error test: "+e.getMessage());
                }
            }
        };
        thread.start();


    }

    /**
     * Write errors are logged and swallowed so later writes still run.
     */
    private void SendDataByte(OutputStream os, byte[] Data)
    {
        try
        {
            os.write(Data);
        }
        catch (Exception ex) {
            Log.e(TAG, "error write: "+ex.getMessage());
        }
    }




}
