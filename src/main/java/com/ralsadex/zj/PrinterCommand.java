package com.ralsadex.zj;

import com.ralsadex.lib.Utiles;

import java.io.UnsupportedEncodingException;

/** Armado de comandos ESC/POS. */
public class PrinterCommand {

	/** GS V 66 n: avanza n puntos y corta el papel. */
	public static byte[] POS_Set_Cut(int n) {
		return new byte[] { 0x1D, 0x56, 0x42, (byte) n };
	}

	/** ESC @: inicializa la impresora. */
	public static byte[] POS_Set_PrtInit() {
		return new byte[] { 0x1B, 0x40 };
	}

	/** ESC t tabla + GS ! tamaño + ESC M fuente + texto en charset; null si el charset no existe. */
	public static byte[] POS_Print_Text(String text, String charset, int codePage, int widthTimes, int heightTimes, int fontType) {
		byte[] datos;
		try {
			datos = text.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return Utiles.byteArraysToBytes(new byte[][] {
				{ 0x1B, 0x74, (byte) codePage },
				{ 0x1D, 0x21, (byte) (((widthTimes & 0x07) << 4) | (heightTimes & 0x07)) },
				{ 0x1B, 0x4D, (byte) fontType },
				datos
		});
	}
}
