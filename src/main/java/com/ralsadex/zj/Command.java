package com.ralsadex.zj;

/** Comandos ESC/POS; el índice 2 es el parámetro que se modifica antes de enviarlos. */
public class Command {
	/** ESC @: inicializa la impresora. */
	public static byte[] ESC_Init = new byte[] { 0x1B, 0x40 };
	/** ESC t n: tabla de caracteres. */
	public static byte[] ESC_t = new byte[] { 0x1B, 0x74, 0x00 };
	/** FS .: cancela el modo de caracteres chinos. */
	public static byte[] FS_dot = new byte[] { 0x1C, 0x2E };
	/** GS ! n: tamaño de caracter. */
	public static byte[] GS_ExclamationMark = new byte[] { 0x1D, 0x21, 0x00 };
	/** ESC a n: alineación. */
	public static byte[] ESC_Align = new byte[] { 0x1B, 0x61, 0x00 };
	/** ESC E n: negrita. */
	public static byte[] ESC_E = new byte[] { 0x1B, 0x45, 0x00 };
}
