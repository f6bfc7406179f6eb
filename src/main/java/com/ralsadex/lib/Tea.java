package com.ralsadex.lib;

import java.util.Arrays;

/** Cifrado TEA (Wheeler y Needham): bloques de 64 bits, clave de 128 bits, 32 ciclos, ECB con relleno de ceros. */
public class Tea {
	private static final int DELTA = 0x9E3779B9;
	private static final int CICLOS = 32;

	private final int[] k = new int[4];

	/** Clave de 16 bytes, leída como cuatro enteros big-endian. */
	public Tea(byte[] key) {
		for (int i = 0; i < 4; i++) {
			k[i] = leerEntero(key, i * 4);
		}
	}

	/** Cifra el texto rellenado con ceros hasta un múltiplo de 8 bytes. */
	public byte[] encrypt(byte[] clear) {
		byte[] datos = rellenar(clear);
		for (int p = 0; p < datos.length; p += 8) {
			int v0 = leerEntero(datos, p);
			int v1 = leerEntero(datos, p + 4);
			int sum = 0;
			for (int i = 0; i < CICLOS; i++) {
				sum += DELTA;
				v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			}
			escribirEntero(datos, p, v0);
			escribirEntero(datos, p + 4, v1);
		}
		return datos;
	}

	/** Descifra; el resultado conserva el relleno de ceros. */
	public byte[] decrypt(byte[] crypt) {
		byte[] datos = rellenar(crypt);
		for (int p = 0; p < datos.length; p += 8) {
			int v0 = leerEntero(datos, p);
			int v1 = leerEntero(datos, p + 4);
			int sum = DELTA * CICLOS;
			for (int i = 0; i < CICLOS; i++) {
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			escribirEntero(datos, p, v0);
			escribirEntero(datos, p + 4, v1);
		}
		return datos;
	}

	private static byte[] rellenar(byte[] datos) {
		return Arrays.copyOf(datos, (datos.length + 7) / 8 * 8);
	}

	private static int leerEntero(byte[] b, int p) {
		return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
	}

	private static void escribirEntero(byte[] b, int p, int v) {
		b[p] = (byte) (v >>> 24);
		b[p + 1] = (byte) (v >>> 16);
		b[p + 2] = (byte) (v >>> 8);
		b[p + 3] = (byte) v;
	}
}
