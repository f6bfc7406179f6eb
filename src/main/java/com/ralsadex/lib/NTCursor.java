package com.ralsadex.lib;

import android.database.Cursor;

/** Lectura por nombre de columna de la fila actual de un Cursor. */
public class NTCursor {
	private final Cursor cursor;

	public NTCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	/** null si la columna no existe o es NULL. */
	public String getString(String columna) {
		int i = cursor.getColumnIndex(columna);
		if (i < 0 || cursor.isNull(i)) {
			return null;
		}
		return cursor.getString(i);
	}

	/** 0 si la columna no existe. */
	public int getInt(String columna) {
		int i = cursor.getColumnIndex(columna);
		if (i < 0) {
			return 0;
		}
		return cursor.getInt(i);
	}

	/** 0 si la columna no existe. */
	public double getDouble(String columna) {
		int i = cursor.getColumnIndex(columna);
		if (i < 0) {
			return 0;
		}
		return cursor.getDouble(i);
	}

	public void close() {
		cursor.close();
	}
}
