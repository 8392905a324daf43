package com.renvenex.romance;

/**
 * Implementa un &iacute;tem (grabaci&oacute;n) para la lista de transmisiones.
 */
class RecordingItem implements ListItem {
	String id;
	String name;
	String subtitle;
	String streamUrl;
	String imageUrl;
	/**
	 * The first recording after a date header hides its divider.
	 */
	boolean hideDivider;

	RecordingItem(String id, String name, String date, String schedule, String streamUrl, String imageUrl, boolean hasNewDate) {
		this.id = id;
		this.name = name;
		this.subtitle = schedule;
		this.streamUrl = streamUrl;
		this.imageUrl = imageUrl;
		this.hideDivider = hasNewDate;
	}

	@Override
	public int getViewType() {
		return 1;
	}
}
