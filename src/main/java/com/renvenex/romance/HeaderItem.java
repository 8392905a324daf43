package com.renvenex.romance;

/**
 * Implementa la cabecera para la lista de transmisiones.
 */
class HeaderItem implements ListItem {
	String date;
	
	HeaderItem(String date) {
		this.date = date;
	}

	@Override
	public int getViewType() {
		return 0;
	}
}
