package com.renvenex.romance;

interface ListItem {
	/**
	 * @return de '0' para cabecera ('HeaderItem') o de '1' para &iacute;tem ('RecordingItem').
	 */
	public int getViewType();
}
