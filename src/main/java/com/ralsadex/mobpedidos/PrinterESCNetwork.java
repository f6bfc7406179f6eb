/*
 * Sends text print jobs to an ESC/POS printer over TCP, opening a new connection for each job on a
 * background thread. print(msg, copias, imagen) composes an optional image into the bmp field and
 * then calls print(msg, copias), which takes and clears bmp and splits the message into lines. For
 * each copy it sends an init sequence, each line or style change, the image, two blank lines and a
 * cut. Lines equal to @NORMAL, @NEGRITA or @TITULO change style instead of printing. Style
 * parameters live in shared static Command arrays that every job edits in place, and errors are
 * only logged.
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
import com.ralsadex.zj.PrinterCommand;

import java.io.OutputStream;
import java.net.Socket;

class PrinterESCNetwork{

    static final String TAG = "PRINTER_NETWORK";
    /**
     * Target of every connection; print and test each open a fresh socket to it.
     */
    String ip = "";
    int port = 0;
    private final Context context;

    PrinterESCNetwork(String ip, int port, Context context)
    {
        this.ip = ip;
        this.port = port;
        this.context = context;
    }

    /**
     * Hand-off between the two print overloads: set by the image variant, then taken and cleared
     * by the next print(msg, copias).
     */
    Bitmap bmp = null;
    /**
     * The image is scaled to 150x150 and drawn over the top-left of the firma resource. The result
     * stays in bmp until the next print(msg, copias) takes it.
     */
    public void print(String msg, int copias, byte[] imagen) {

        if (imagen != null ) {
            try {
                Bitmap myBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imagen, 0, imagen.length), 150, 150, true);

                Bitmap firma_bmp = BitmapFactory.decodeResource(context.getResources(), R.raw.firma);

                // The decoded resource is copied onto a new bitmap so the Canvas draws on a
                // mutable target.
                bmp = Bitmap.createBitmap(firma_bmp.getWidth(), firma_bmp.getHeight(), firma_bmp.getConfig());
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(firma_bmp, 0f, 0f, null);
                canvas.drawBitmap(myBitmap, 0f, 0f, null);
            } catch (Exception ex) {
                // The job still prints below, without a composed image if decoding failed first.
                Log.e("BMP", ex.getMessage());
            }
        }

        print(msg, copias);
    }

    public void print(String msg, int copias) {
        // String.split drops trailing empty strings, so "A\n\n" yields only "A" and trailing blank
        // lines are not printed.
        final String[] ln = msg.split("\n");
        // Moving the image into a final local and clearing the field ties it to this job, so a
        // later job without an image does not reprint it.
        final Bitmap firma = bmp;
        bmp = null;

        Thread thread = new Thread() {
            public void run() {
                try {
                    Socket socket = new Socket(ip, port);
                    OutputStream os = socket.getOutputStream();

                    // With copias of zero or less no data is sent; the socket is still opened and
                    // closed.
                    for (int i = 1; i <= copias; i++) {

                        // The Command arrays are static and shared, with the parameter at index 2.
                        // They are reset per copy so styles from a previous copy or job do not
                        // carry over.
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
                            // Markers must match the whole line exactly, so "@TITULO " with a
                            // trailing space prints as text. Per ESC/POS, @NEGRITA turns on bold
                            // with ESC E, and @TITULO centers with ESC a 1 and doubles width and
                            // height with GS ! 0x11.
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
                                // The newline removed by split is restored so each line feeds the
                                // paper.
                                l = l + "\n";
                                SendDataByte(os, l .getBytes("cp1252"));
                            } else {
                                // A marker resends only the three style commands, not the init
                                // sequence, so the code table stays set.
                                labelCurrent = Utiles.byteArraysToBytes(new byte[][]{
                                        Command.GS_ExclamationMark,
                                        Command.ESC_Align,
                                        Command.ESC_E
                                });
                                SendDataByte(os, labelCurrent);
                            }

                        }

                        // The same image is printed at the end of every copy.
                        if (firma != null) {
                            byte[] cmd = PrintPicture.POS_PrintBMP(firma, 384, 0);

                            SendDataByte(os, cmd);
                        }

                        SendDataByte(os, "\n\n" .getBytes("cp1252"));

                        SendDataByte(os, PrinterCommand.POS_Set_Cut(0));

                    }
                    socket.close();
                } catch (Exception ex) {
                    Log.e(TAG, "error print: " + ex.getMessage());
                }
            }
        };
        thread.start();
    }

    /**
     * Sends a fixed centered greeting and a confirmation line, then cuts. It sets ESC_t to table
     * 0, which print undoes by setting it back to 0x10 for each copy.
     */
    public void test() {
        Thread thread = new Thread() {
            public void run() {
                try {
                    Socket socket = new Socket(ip, port);
                    OutputStream os = socket.getOutputStream();

                    SendDataByte(os, Command.ESC_Init);

                    Command.ESC_t[2] = 0x00;
                    SendDataByte(os, Command.ESC_t);
                    SendDataByte(os, Command.FS_dot);
                    Command.ESC_Align[2] = 0x01;
                    SendDataByte(os, Command.ESC_Align);
                    Command.GS_ExclamationMark[2] = 0x11;
                    String label = "Felicitaciones\n\n";
                    SendDataByte(os, Command.GS_ExclamationMark);
                    SendDataByte(os, label .getBytes("cp1252"));

                    Command.ESC_Align[2] = 0x00;
                    SendDataByte(os, Command.ESC_Align);
                    Command.GS_ExclamationMark[2] = 0x00;
                    SendDataByte(os, Command.GS_ExclamationMark);

                    label = "La comunicacion entre el dispositivo y la impresora a sido creada exitosamente.\n\n\n";
                    SendDataByte(os, label .getBytes("cp1252"));

                    SendDataByte(os, PrinterCommand.POS_Set_Cut(0));

                    socket.close();
                } catch (Exception ex) {
                    Log.e(TAG, "error test: " + ex.getMessage());
                }
            }
        };
        thread.start();
    }


    /**
     * A failed write is logged and swallowed, so the job's remaining writes are still attempted.
     */
    private void SendDataByte(OutputStream os, byte[] Data) {
        try {
            os.write(Data);
        } catch (Exception ex) {
            Log.e(TAG, "error write: " + ex.getMessage());
        }
    }

}
