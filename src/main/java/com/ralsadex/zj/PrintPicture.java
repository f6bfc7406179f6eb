package com.ralsadex.zj;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Conversión de imágenes a comandos ESC/POS de mapa de bits. */
public class PrintPicture {

	/** Escala la imagen a "width" puntos (múltiplo de 8), la pasa a blanco y negro y arma GS v 0 mode. */
	public static byte[] POS_PrintBMP(Bitmap bmp, int width, int mode) {
		int ancho = width / 8 * 8;
		int alto = bmp.getHeight() * ancho / bmp.getWidth();
		Bitmap imagen = Bitmap.createScaledBitmap(bmp, ancho, alto, true);

		int[] pixeles = new int[ancho * alto];
		imagen.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto);

		int bytesFila = ancho / 8;
		byte[] cmd = new byte[8 + bytesFila * alto];
		cmd[0] = 0x1D;
		cmd[1] = 0x76;
		cmd[2] = 0x30;
		cmd[3] = (byte) mode;
		cmd[4] = (byte) (bytesFila & 0xFF);
		cmd[5] = (byte) ((bytesFila >> 8) & 0xFF);
		cmd[6] = (byte) (alto & 0xFF);
		cmd[7] = (byte) ((alto >> 8) & 0xFF);

		for (int y = 0; y < alto; y++) {
			for (int x = 0; x < ancho; x++) {
				int p = pixeles[y * ancho + x];
				int gris = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
				if (Color.alpha(p) >= 128 && gris < 128) {
					cmd[8 + y * bytesFila + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return cmd;
	}
}
