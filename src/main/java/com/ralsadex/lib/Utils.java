package com.ralsadex.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralsadex.mobpedidos.General;
import com.ralsadex.mobpedidos.Main;
import com.ralsadex.mobpedidos.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {
	public static String XML_COL = "<col>";
	public static String XML_DEFCOL = "<defcol>";
	public static String XML_FIN = "</table_data>";
	public static String XML_INI = "<?xml version= \"1.0\"?><table_data>";
	public static String XML_NCOL = "</col>";
	public static String XML_NDEFCOL = "</defcol>";
	public static String XML_NROW = "</row>";
	public static String XML_NSD = "</data_row>";
	public static String XML_ROW = "<row>";
	public static String XML_SD = "<data_row>";

    /**
     * Shared between TableToXML and getTypeOfColumn and valid only while TableToXML runs, because
     * it is assigned at its start and closed at its end, so calls must not overlap.
     */
    static Cursor typecolumn;
	static String getTypeOfColumn(String column_name) {
		try {
			typecolumn.moveToFirst();
			while (!typecolumn.isAfterLast()) {
				if (typecolumn.getString(1).equals(column_name)) {
					return typecolumn.getString(2);
				}
				typecolumn.moveToNext();
			}
		} catch (Exception e) {
		}
		return "varchar";
	}

    /**
     * Values are concatenated without escaping, so id, command and value must not contain XML
     * markup.
     */
    public static String getMsgXML_NO_USAR(String id, String command, String value) {
        return "<?xml version=\"1.0\"?><client_data>"
                + "<client><id>" + id + "</id><command>" + command + "</command><value>" + value + "</value><version>" + General.param.version_interna + "</version></client>"
                + "</client_data>";
    }

	/**
	 * Wraps a command and its data in a JSON envelope with a fresh upper-case random UUID as
	 * message id, the seller code, the app name from resources and the app version. Any failure
	 * while building, such as a null context, returns an empty string instead of throwing.
	 */
	public static String getMsgJSON(String comando, String datos, String device_id, Context context) {
		try {
			String UUIDAleatorio = UUID.randomUUID().toString().toUpperCase();  //id unico que genera el cliente

			JSONObject json = new JSONObject();
			json.put("id", UUIDAleatorio);
			json.put("usuario", General.param.cod_vended);
			json.put("sistema", context.getResources().getString(R.string.app_name));//nombre de la app que envia el mensaje
			json.put("version", Main.MAIN_VERSION);
			json.put("comando", comando);
			json.put("datos", datos);

            json.put("device_id", device_id);

			return json.toString();
		} catch (Exception e) {
		}
		return "";
	}

	public static String TableToXML(Cursor table, String table_name) {
		String HEADER;

		typecolumn = General.db.rawQuery("pragma table_info("+table_name+")",null);

		HEADER= "<header><param>"+"<colcount>" + table.getColumnCount() +
				"</colcount><rowcount>" + table.getCount() +
				"</rowcount></param></header>";

		StringBuilder data = new StringBuilder();
		//******* DEFINICION de COLUMNAS ************************
		data.append(XML_DEFCOL);
		for (int i = 0; i < table.getColumnCount(); i++) {
			data.append(XML_COL + "<title>" + table.getColumnName(i) +
					"</title><type>" + getTypeOfColumn(table.getColumnName(i)) +
					"</type>" + XML_NCOL);
		}
		data.append(XML_NDEFCOL);

		//*********** LISTA DE REGISTROS ****************************
		StringBuilder rows_data = new StringBuilder();
		// Rewinding means a cursor already moved by the caller is still serialized from its first
		// record; an empty cursor leaves rows_data empty.
		table.moveToFirst();
		while (!table.isAfterLast()) {
			 rows_data.append(XML_ROW);
			for (int i = 0; i < table.getColumnCount(); i++) {
				String texto=table.getString(i);
				// SQL NULL becomes an empty value element, so the receiver cannot tell null from
				// an empty string.
				if (texto == null) {
					texto = "";
				}
                // Values pass through Utiles.StrToXML; titles and types above are inserted as they
                // are.
                rows_data.append(XML_COL + "<value>" + Utiles.StrToXML(texto) + "</value>" + XML_NCOL);

			}
			rows_data.append(XML_NROW);
			table.moveToNext();
		}

		typecolumn.close();
		return XML_INI + HEADER + data.toString() + XML_SD + rows_data.toString() + XML_NSD + XML_FIN;
	}

	/**
	 * Each RegSpinner is built from the query's column 1 and then column 0, the same argument
	 * order as the optional leading entry, which passes defaultini first and "<pl>" second. An
	 * empty defaultini adds no leading entry.
	 */
	public static void fillSpinner(Spinner spinner, String query, String defaultini) {
		Cursor cursor = General.db.rawQuery(query, null);
		List<RegSpinner> reg_spin = new ArrayList<RegSpinner>();

		if (defaultini.length()>0)
			reg_spin.add(new RegSpinner(defaultini, "<pl>"));

		while (cursor.moveToNext()) {
			reg_spin.add(new RegSpinner(cursor.getString(1), cursor.getString(0)));
		}
		cursor.close();
		ArrayAdapter<RegSpinner> dataAdapter = new ArrayAdapter<RegSpinner>(spinner.getContext(), android.R.layout.simple_spinner_item, reg_spin);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
	}

	/**
	 * Every options row needs at least two strings, used in the same argument order as the query
	 * version; a shorter row throws ArrayIndexOutOfBoundsException.
	 */
	public static void fillSpinner(Spinner spinner, String [][] options) {
		List<RegSpinner> reg_spin = new ArrayList<RegSpinner>();
		for (int i = 0; i < options.length; i++) {
			reg_spin.add(new RegSpinner(options[i][0], options[i][1]));
		}
		ArrayAdapter<RegSpinner> dataAdapter = new ArrayAdapter<RegSpinner>(spinner.getContext(), android.R.layout.simple_spinner_item, reg_spin);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
	}

	/**
	 * Selects the first item whose key equals key and leaves the selection unchanged when none
	 * matches. An item with a null key or one that is not a RegSpinner throws, and the exception
	 * is only logged.
	 */
	public static void setSpinner(Spinner spinner, String key) {
		try {
			for (int i=0;i<spinner.getCount();i++) {
				RegSpinner reg = (RegSpinner) spinner.getItemAtPosition(i);
				if (reg.key.equals(key)) {
					spinner.setSelection(i);
					return;
				}
			}
		} catch (Exception e) {
			Utils.debug( "Utils","Error en setSpinner: " + e.getMessage());
		}
	}

	/**
	 * Returns the first column of the first row as an int, for example 41 for a result of 41, or 0
	 * when there is no row or the query fails; failures are logged, not thrown.
	 */
	public static int maxCodigo(String sql) {
		int resul = 0;
		try {
			Cursor cursor = General.db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				resul = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			Utils.debug("Utils","error en maxCodigo: " + e.toString());
		}
		return resul;
	}

	/**
	 * Same as maxCodigo but reads a double, and query errors reach the caller instead of being
	 * caught.
	 */
	public static double maxCurCodigo(String sql) {
		double resul = 0;
		Cursor cursor = General.db.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			resul = cursor.getDouble(0);
		}
		cursor.close();
		return resul;
	}

	public static String getDescripcion(String sql) {
		return getDescripcion(sql, "");
	}

	/**
	 * Returns column 0 of the first row, or defval only when the query yields no rows.
	 */
	public static String getDescripcion(String sql, String defval) {
		Cursor cursor = General.db.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			String resul = cursor.getString(0);
			cursor.close();
			return resul;
		}
		cursor.close();
		return defval;
	}

	/**
	 * All debug output goes to the error log level.
	 */
	public static void debug(String tag, String message) {
             Log.e(tag,message);
	}

	public static  MatrixCursor cursorSQL(String sql,  Context context)
	{
		return cursorSQL(sql,false, context) ;
	}

	/**
	 * The exchange is: send a SQL_QUERY JSON command, read a reply, send the Tea-encrypted SQL
	 * only if that reply is GET_SQL_QUERY, read a status, and on SQL_QUERY_OK read XML in the same
	 * table_data layout TableToXML writes. Returns null when the connection is not open, the
	 * status differs or parsing fails before defcol closes; showerror is not read.
	 */
	public static  MatrixCursor cursorSQL(String sql, boolean showerror, Context context) {
		TCPConn conn;
		String[] headers=null,fields=null;
		MatrixCursor cursor = null;

		try {
			//0. conexion
			conn = new TCPConn(General.param.servidor, General.param.puerto, context);
			if (!conn.IsOpen) {
				return cursor;
			}

			//1.  ENCRIP
			byte[] EncryData = new Tea("1234567890123456".getBytes()).encrypt(sql.getBytes());
			if (conn.sendMsg(Utils.getMsgJSON("SQL_QUERY", "","",context))) {
				String respuesta=conn.readMsg();
				if (respuesta.equals("GET_SQL_QUERY")) {
					//envia la consulta encriptada
					conn.sendMsg(EncryData);
				}
				// The status is read even when the reply was not GET_SQL_QUERY, in which case no
				// SQL was sent.
				String comando=conn.readMsg();
				if (comando.equals("SQL_QUERY_OK")) {
						String cad = conn.readMsg();
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware(true);
							XmlPullParser parser = factory.newPullParser();
							parser.setInput(new StringReader(cad));
							int eventType = parser.getEventType();
							int fieldscount=0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								// Found a start tag
								if (eventType == XmlPullParser.START_TAG) {
									if (parser.getName().equals("colcount")) {
										parser.next();
										// colcount sizes both arrays, so it must come before any
										// title or value tag; otherwise headers or fields is null
										// and parsing ends in the catch below.
										int cantcolumnas=Integer.parseInt(parser.getText());
										headers = new String[cantcolumnas];
										fields = new String[cantcolumnas];
										fieldscount=0;
									} else if (parser.getName().equals("title")) {
										parser.next();
										headers[fieldscount]=parser.getText();
										fieldscount++;
									} else if (parser.getName().equals("row")) {
										fieldscount=0;
									} else if (parser.getName().equals("value")) {
										parser.next();
										// fields is reused for every row and fieldscount is reset
										// at each row start tag; a row with more values than
										// colcount throws, ending the parse with the rows added so
										// far.
										fields[fieldscount]=parser.getText();
										fieldscount++;
									}
								}
								//Found a end tag
								else if (eventType == XmlPullParser.END_TAG) {
									if (parser.getName().equals("defcol")) {
										// The cursor exists only once defcol closes, so rows must
										// follow the column definitions.
										cursor = new MatrixCursor(headers);
									}
									else if (parser.getName().equals("row")){
										cursor.addRow(fields);
									}
								}
								eventType = parser.next();
							}
						} catch (Throwable cc) {
							Utils.debug("Utils","Request failed: " + cc.toString());
						}
				}
			}
			conn.close();
			return cursor;
		} catch (Exception e) {
			Utils.debug("Utils","Error connection: " + e.getMessage());
		}

		return cursor;
	}
}
