/*
 * Static helpers used across the app. They cover number and text formatting, hex conversion,
 * conversion between dd/MM/yyyy and yyyyMMdd dates, writing files under the app's own folders,
 * database backup and restore by file copy, and rendering text with an optional background and
 * signature into a paged A4 PDF. ByteToTmpFile, copiarArchivo and makePDF catch failures and log
 * them through Utils.debug, returning false or writing no file. writeToSDFile and
 * getBroadcastAddress let IOException reach the caller.
 */
package com.ralsadex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** Funciones utilitarias estáticas de la aplicación. */
public final class Utiles {
	private static final String TAG = "Utiles";
	/**
	 * Lowercase digits, so bytesToHex produces lowercase output.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * A4 size in PostScript points (1/72 inch), the unit PdfDocument page sizes use. Text metrics
	 * and the signature square below use the same unit.
	 */
	private static final int PDF_ANCHO = 595;
	private static final int PDF_ALTO = 842;
	private static final int PDF_MARGEN = 30;
	private static final float PDF_TEXTO = 9f;
	private static final float PDF_INTERLINEA = 11f;
	private static final int PDF_FIRMA = 150;

	/** Importe con exactamente "decimales" decimales, punto decimal y sin separador de miles. */
	public static String FormatoMoneda(double valor, int decimales) {
		// Locale.US forces '.' as the decimal mark whatever the device locale. Formatter rounds
		// half up on the exact value, so 1234.5 with 2 decimals gives "1234.50" and with 0
		// decimals gives "1235". A negative decimales builds an invalid pattern and throws.
		return String.format(Locale.US, "%." + decimales + "f", valor);
	}

	/** Repite el caracter c n veces ("" si n <= 0). */
	public static String StringOfChar(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	public static String bytesToHex(byte[] bytes) {
		// Each byte becomes two characters: the high nibble, then the low one. The 0x0F mask
		// undoes sign extension, so the byte 0xA5 (stored as -91) gives "a5".
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			hex[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(hex);
	}

	/** Acepta dígitos hexadecimales en mayúscula o minúscula. */
	public static byte[] hexToByteArray(String hex) {
		// Integer division drops the last character of an odd-length string. For example "abc"
		// yields one byte built from "ab".
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) + Character.digit(hex.charAt(i * 2 + 1), 16));
		}
		return bytes;
	}

	/** Concatena los arreglos en orden. */
	public static byte[] byteArraysToBytes(byte[][] partes) {
		// The first pass sizes the result exactly and the second copies each part at its running
		// offset. An empty outer array gives an empty result.
		int largo = 0;
		for (byte[] parte : partes) {
			largo += parte.length;
		}
		byte[] resul = new byte[largo];
		int pos = 0;
		for (byte[] parte : partes) {
			System.arraycopy(parte, 0, resul, pos, parte.length);
			pos += parte.length;
		}
		return resul;
	}

	/** Graba los bytes en getFilesDir()/fileName. */
	public static boolean ByteToTmpFile(ByteArrayOutputStream datos, String fileName, Context context) {
		try {
			// Any existing file with that name is overwritten.
			FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), fileName));
			datos.writeTo(fos);
			fos.close();
			return true;
		} catch (Exception e) {
			Utils.debug(TAG, "Error en ByteToTmpFile: " + e.getMessage());
		}
		return false;
	}

	public static String StrToXML(String s) {
		// '&' is replaced first; doing it later would turn the '&' of the entities added here into
		// "&amp;".
		return s.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	public static void setActivityTitle(Activity activity, String titulo) {
		activity.setTitle(titulo);
	}

	/** Mensaje simple con botón OK; se muestra en el hilo principal. */
	public static void showMessage(final Context context, final String mensaje) {
		Runnable mostrar = new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(context)
							.setTitle("Mensaje")
							.setMessage(mensaje)
							.setPositiveButton("OK", null)
							.show();
				} catch (Exception e) {
					Utils.debug(TAG, "Error en showMessage: " + e.getMessage());
				}
			}
		};
		// The dialog is built directly on the main thread. From any other thread it is posted to
		// the main looper, so the call returns before the dialog shows.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mostrar.run();
		} else {
			new Handler(Looper.getMainLooper()).post(mostrar);
		}
	}

	public static void hideKeyboard(Activity activity) {
		// With no focused view there is no window token to use, and the call does nothing.
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** "yyyyMMdd" a "dd/MM/yyyy"; si no es una fecha válida devuelve el texto recibido. */
	public static String getFechaSQLToFecha(String fecha) {
		return convertirFecha(fecha, "yyyyMMdd", "dd/MM/yyyy");
	}

	/** "dd/MM/yyyy" a "yyyyMMdd"; si no es una fecha válida devuelve el texto recibido. */
	public static String getFechaToFechaSQL(String fecha) {
		return convertirFecha(fecha, "dd/MM/yyyy", "yyyyMMdd");
	}

	private static String convertirFecha(String fecha, String desde, String hasta) {
		try {
			// The length check makes input of the wrong shape come back unchanged without parsing.
			// An 8-character yyyyMMdd string becomes dd/MM/yyyy, while a 7-character one is
			// returned as given.
			if (fecha.length() == desde.length()) {
				SimpleDateFormat sdf = new SimpleDateFormat(desde, Locale.US);
				// Strict parsing rejects month 13 or day 31 in a 30-day month instead of rolling
				// it into the next month. That exception is caught and the original text is
				// returned.
				sdf.setLenient(false);
				return new SimpleDateFormat(hasta, Locale.US).format(sdf.parse(fecha));
			}
		} catch (Exception e) {
			Utils.debug(TAG, "Fecha inválida: " + fecha);
		}
		return fecha;
	}

	/** Fecha válida en formato dd/MM/yyyy estricto. */
	public static boolean isDate(String fecha) {
		try {
			// Requiring exactly 10 characters rejects a day or month written without its leading
			// zero, which the parser alone would accept. A null argument throws here and yields
			// false.
			if (fecha.length() != 10) {
				return false;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
			sdf.setLenient(false);
			sdf.parse(fecha);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Dirección de broadcast de la red Wi-Fi actual. */
	public static InetAddress getBroadcastAddress(Context context) throws IOException {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		// DhcpInfo stores the first octet in the lowest byte. OR-ing the address with the inverted
		// mask sets every host bit: with a mask whose last octet is 0, the last octet becomes 255.
		int broadcast = dhcp.ipAddress | ~dhcp.netmask;
		byte[] quads = new byte[4];
		// Reading from the lowest byte up puts the octets in network order for InetAddress.
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast >> (k * 8)) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}

	/** Entero; 0 si el texto no es un número entero. */
	public static int getInt(String s) {
		try {
			// Surrounding spaces are ignored. null, "", "1.5" or any value outside the int range
			// all give 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Número; 0 si el texto está vacío o no es numérico (p.ej. "2*12"). */
	public static double getNum(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Ruta del backup que escribe exportDB. */
	public static String getBackupPath(String dbName) {
		// The file sits in the root of shared external storage and is named after the database
		// with ".db" added.
		return new File(Environment.getExternalStorageDirectory(), dbName + ".db").toString();
	}

	public static boolean exportDB(String dbPath, String dbName) {
		return copiarArchivo(dbPath, getBackupPath(dbName));
	}

	/** Copia el backup sobre la base actual (que debe estar cerrada). */
	public static boolean restoreDB(String currentDbPath, String backupPath) {
		// A missing backup returns false before the current database file is opened for writing,
		// so that file stays intact.
		if (!new File(backupPath).exists()) {
			return false;
		}
		return copiarArchivo(backupPath, currentDbPath);
	}

	private static boolean copiarArchivo(String origen, String destino) {
		try {
			InputStream in = new FileInputStream(origen);
			OutputStream out = new FileOutputStream(destino);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file, which ends the loop. Only a completed copy with both
			// streams closed returns true.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			Utils.debug(TAG, "Error al copiar " + origen + " a " + destino + ": " + e.getMessage());
		}
		return false;
	}

	/** Fecha actual "dd/MM/yyyy". */
	public static String getCurrentDate() {
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
	}

	/** Hora actual "HH:mm:ss". */
	public static String getCurrentHour() {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}

	/** Graba el texto "copias" veces en la carpeta Documents externa de la app. */
	public static void writeToSDFile(String body, String fileName, int copias, Context context) throws IOException {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
		// getBytes uses the platform default charset. Each copy is written back to back with
		// nothing between them.
		byte[] datos = body.getBytes();
		for (int i = 0; i < copias; i++) {
			fos.write(datos);
		}
		fos.close();
	}

	/** PDF A4 con el texto en letra monoespaciada, fondo opcional (de getFilesDir) y firma opcional. */
	public static void makePDF(String body, String fileName, String backgroundFile, byte[] firma, Context context) {
		try {
			Bitmap fondo = null;
			// An empty name means no background. A missing or undecodable file also leaves fondo
			// null, and the pages stay plain.
			if (!backgroundFile.equals("")) {
				File archivo = new File(context.getFilesDir(), backgroundFile);
				if (archivo.exists()) {
					fondo = BitmapFactory.decodeFile(archivo.getPath());
				}
			}

			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setTextSize(PDF_TEXTO);

			PdfDocument pdf = new PdfDocument();
			int nroPagina = 1;
			PdfDocument.Page pagina = nuevaPagina(pdf, nroPagina, fondo);
			// y is the baseline of the next text line, measured from the top of the page.
			float y = PDF_MARGEN + PDF_INTERLINEA;

			// Splits on LF or CRLF. String.split drops trailing empty strings, so blank lines at
			// the end of body are not drawn.
			for (String linea : body.split("\r?\n")) {
				// Breaks when the baseline passes 812 (842 minus the 30 margin). Baselines run 41,
				// 52, ... 811, so each page holds 71 lines.
				if (y > PDF_ALTO - PDF_MARGEN) {
					pdf.finishPage(pagina);
					pagina = nuevaPagina(pdf, ++nroPagina, fondo);
					y = PDF_MARGEN + PDF_INTERLINEA;
				}
				pagina.getCanvas().drawText(linea, PDF_MARGEN, y, paint);
				y += PDF_INTERLINEA;
			}

			if (firma != null) {
				Bitmap imagen = BitmapFactory.decodeByteArray(firma, 0, firma.length);
				if (imagen != null) {
					// The 150-point square needs y + 150 to stay within 812. Otherwise it goes at
					// the top margin of a new page, which also gets the background.
					if (y + PDF_FIRMA > PDF_ALTO - PDF_MARGEN) {
						pdf.finishPage(pagina);
						pagina = nuevaPagina(pdf, ++nroPagina, fondo);
						y = PDF_MARGEN;
					}
					// The signature image is scaled to fill the square at the left margin,
					// whatever its own size.
					pagina.getCanvas().drawBitmap(imagen, null,
							new Rect(PDF_MARGEN, (int) y, PDF_MARGEN + PDF_FIRMA, (int) y + PDF_FIRMA), null);
				}
			}
			// The last page is finished whether or not a signature was added, and before writeTo,
			// which needs every page finished.
			pdf.finishPage(pagina);

			// The output goes to the app's external Documents folder, like writeToSDFile.
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
			FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
			pdf.writeTo(fos);
			fos.close();
			pdf.close();
		} catch (Exception e) {
			Utils.debug(TAG, "Error en makePDF: " + e.getMessage());
		}
	}

	private static PdfDocument.Page nuevaPagina(PdfDocument pdf, int nroPagina, Bitmap fondo) {
		// Page numbers start at 1 and increase with each page break. The background, if any, is
		// stretched to the whole page before any text is drawn over it.
		PdfDocument.Page pagina = pdf.startPage(new PdfDocument.PageInfo.Builder(PDF_ANCHO, PDF_ALTO, nroPagina).create());
		if (fondo != null) {
			pagina.getCanvas().drawBitmap(fondo, null, new Rect(0, 0, PDF_ANCHO, PDF_ALTO), null);
		}
		return pagina;
	}

	/**
	 * A random UUID in its 36-character text form.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
