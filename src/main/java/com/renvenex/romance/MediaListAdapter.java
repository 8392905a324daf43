/*
 * Supplies row views for a mixed list of date headers and recordings, picking the layout from each
 * entry's getViewType (0 header, 1 recording). Theme colors are resolved once in the constructor
 * and shared by every recording row as state lists, so activated and pressed rows change color
 * without rebinding. Rows are recycled through holder objects kept in each view's tag. While
 * binding, a recording whose id matches AppUtils.nowPlaying is marked checked in the parent
 * ListView, as long as MediaService is not stopped.
 */
package com.renvenex.romance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Proporciona las vistas para la lista transmisiones.
 */
class MediaListAdapter extends ArrayAdapter<ListItem> {

	private Context context;
	/**
	 * The same list is handed to the superclass, so getItemViewType and getView index the entries
	 * that ArrayAdapter reports through getCount.
	 */
	private ArrayList<ListItem> items;

	private int[][] stateSets;
	private int[] tintColors;
	private ColorStateList titleColors;
	private ColorStateList subtitleColors;

	MediaListAdapter(final Context context, final ArrayList<ListItem> mediaListItems) {
		super(context, 0, mediaListItems);
		this.context = context;
		this.items = mediaListItems;

		final int colorPrincipal = AppUtils.resolveColor(context, ThemeColor.primario);
		final int colorSecundario = AppUtils.resolveColor(context, ThemeColor.secundario);
		final int colorTerciario = AppUtils.resolveColor(context, ThemeColor.terciario);
		final int colorAcento = AppUtils.resolveColor(context, ThemeColor.acent);
		// Order matters, because a ColorStateList uses the first state set that matches and the
		// empty set matches everything. A row that is both activated and pressed gets the accent
		// color, because the activated set comes first.
		stateSets = new int[][]{new int[]{android.R.attr.state_activated}, new int[]{android.R.attr.state_pressed}, new int[]{}};
		// Runs parallel to stateSets: accent when activated, tertiary when pressed and tertiary
		// otherwise. Only the icon drawable uses it, while the text uses the two ColorStateLists
		// below.
		tintColors = new int[]{colorAcento, colorTerciario, colorTerciario};
		titleColors = new ColorStateList(stateSets, new int[]{colorAcento, colorTerciario, colorPrincipal});
		subtitleColors = new ColorStateList(stateSets, new int[]{colorAcento, colorTerciario, colorSecundario});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int viewType = getItemViewType(position);
		View rowView = convertView;

		switch (viewType) {
		case 0:  // Cabecera
			HeaderViewHolder headerViewHolder;

			// check to see if the reused view is null or not, if is not null then reuse it
			if (convertView == null) {
				// A new holder is made only when there is no recycled view. Because
				// getViewTypeCount reports two types, a recycled convertView always comes from the
				// same type, so its tag casts to the matching holder.
				headerViewHolder = new HeaderViewHolder();

				LayoutInflater inflater = LayoutInflater.from(this.context);
				rowView = inflater.inflate(R.layout.inc_item_cab_medios, parent, false);
				// Header rows get no click or long-click handlers, so they only separate the
				// recordings.
				rowView.setOnClickListener(null);
				rowView.setOnLongClickListener(null);
				rowView.setLongClickable(false);

				headerViewHolder.title = rowView.findViewById(R.id.titulo_categoria);

				rowView.setTag(headerViewHolder);
			} else {
				headerViewHolder = (HeaderViewHolder) convertView.getTag();
			}

			final HeaderItem headerItem = (HeaderItem)this.items.get(position);
			if (headerItem != null) {
				headerViewHolder.header = headerItem;

				// formatDate parses the stored text as "M/d/yyyy h:mm:ss a" in English, after
				// uppercasing it, and reformats it with the FORMATO_FECHA_HORA preference. If
				// parsing fails, it returns the raw text.
				final String fecha = AppUtils.formatDate(getContext(), headerViewHolder.header.date);
				if (fecha != null) {
					headerViewHolder.title.setText(fecha);
					// The font file name comes from a string resource, and AppUtils caches the
					// loaded Typeface per name, so rebinding does not reload the asset.
					AppUtils.applyFontToTextView(this.context, this.context.getString(R.string.fuente_negrita), headerViewHolder.title);
				}
			}
			break;

		case 1:  // &Iacute;tem
			RecordingViewHolder itemViewHolder;

			// check to see if the reused view is null or not, if is not null then reuse it
			if (convertView == null) {
				itemViewHolder = new RecordingViewHolder();

				LayoutInflater inflater = LayoutInflater.from(this.context);
				rowView = inflater.inflate(R.layout.inc_item_grabacion, parent, false);

				itemViewHolder.divider = rowView.findViewById(R.id.divisor);
				itemViewHolder.icon = rowView.findViewById(R.id.imagenItem);
				itemViewHolder.title = rowView.findViewById(R.id.tituloItem);
				itemViewHolder.subtitle = rowView.findViewById(R.id.subtituloItem);

				rowView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (RecordingViewHolder) convertView.getTag();
			}

			final RecordingItem recordingItem = (RecordingItem)this.items.get(position);
			if (recordingItem != null) {
				itemViewHolder.item = recordingItem;

				// A new icon is fetched on every bind. mutate gives it private state, so the tint
				// wrapper does not change other drawables loaded from ic_mic.
				final Drawable coloredIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_mic);
				if (coloredIcon != null) {
					coloredIcon.mutate();
					Drawable tintIcon = new TintStateDrawable(coloredIcon, stateSets, tintColors);
					itemViewHolder.icon.setImageDrawable(tintIcon);
				}

				final String titulo = itemViewHolder.item.name;
				if (titulo != null) {
					itemViewHolder.title.setText(titulo);
					itemViewHolder.title.setTextColor(this.titleColors);
					AppUtils.applyFontToTextView(this.context, this.context.getString(R.string.fuente_fina), itemViewHolder.title);
				}

				final String subtitulo = itemViewHolder.item.subtitle;
				if (subtitulo != null) {
					itemViewHolder.subtitle.setText(subtitulo);
					itemViewHolder.subtitle.setTextColor(this.subtitleColors);
					AppUtils.applyFontToTextView(this.context, this.context.getString(R.string.fuente_fina), itemViewHolder.subtitle);
				}

				// Both branches are needed because a recycled row keeps the visibility set by the
				// recording it showed before.
				if (itemViewHolder.item.hideDivider)
					itemViewHolder.divider.setVisibility(View.GONE);
				else
					itemViewHolder.divider.setVisibility(View.VISIBLE);

				// Seleccionar el ítem que está en reproducción.
				final NowPlaying now = AppUtils.nowPlaying;
				if (now != null) {
					final String nowPlayingId = now.id;
					// Rows are only ever checked here, never unchecked. The check applies only
					// while playback is not stopped and the ids match exactly.
					if (nowPlayingId != null && itemViewHolder.item.id.equals(nowPlayingId) && !MediaService.isStopped()) {
						// The cast to ListView is guarded, so an adapter attached to another
						// parent just skips the highlight.
						try {
							((ListView)parent).setItemChecked(position, true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			break;
		}
		return rowView;
	}

	@Override
	public int getViewTypeCount() {
		// Two types keep header and recording rows in separate recycling pools. This is what makes
		// the holder casts in getView valid.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return this.items.get(position).getViewType();
	}

	/**
	 * Holders store the looked-up child views, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class HeaderViewHolder {
		HeaderItem header;
		TextView title;
	}

	private class RecordingViewHolder {
		RecordingItem item;
		View divider;
		ImageView icon;
		TextView title;
		TextView subtitle;
	}
}
