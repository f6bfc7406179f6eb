package com.ralsadex.lib;

/** Elemento de Spinner: muestra value y guarda el código en key. */
public class RegSpinner {
	public String key;
	public String value;

	public RegSpinner(String value, String key) {
		this.value = value;
		this.key = key;
	}

	@Override
	public String toString() {
		return value;
	}
}
