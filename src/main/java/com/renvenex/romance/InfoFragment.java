/*
 * Shows the about screen for one medium: onCreateView reads the title, description and contact
 * fields from the arguments, merges the description and the contact entries into one text block,
 * and fills fixed streaming and app sections. Tapping the version line opens a mailto intent for
 * the credit address. The options menu opens the licenses or legal page in AlertFragment's web
 * alert, or opens the store page, and logs each tap to analytics outside test mode. The fragment
 * is retained across configuration changes and animates its container once the activity is
 * created.
 */
package com.renvenex.romance;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class InfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Captured in onCreateView so that onActivityCreated, which runs later, can slide it in when
     * animations are enabled.
     */
    private LinearLayout infoContainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            if (AppUtils.getPrefBoolean(getActivity(), "ANIMACIONES", true)) {
                // Define animation for this view
                if (infoContainer != null) AppUtils.startViewAnimation(getActivity(), infoContainer, R.anim.slide_to_left);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_acercade, menu);
        // The thin font is applied to the menu items after inflation so they match the rest of the
        // screen.
        AppUtils.applyFontToMenu(getContext(), getString(R.string.fuente_fina), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frag_info, container, false);

        infoContainer = v.findViewById(R.id.contenedor_pr_info);

        // descripMedio accumulates the text shown in txtInfoMedio; the other locals stay null when
        // the fragment has no arguments.
        String titulo = null, descripcion = null, direccion = null, telefono = null, email = null,
                sitioWeb = null, descripMedio = null;
        if (getArguments() != null) {
            // Bundle.getString returns the default for a missing or null title, so titulo is null
            // here only when there are no arguments, a case the later null check covers.
            titulo = getArguments().getString("titulo", getString(R.string.appConfigNombre));
            descripcion = getArguments().getString("descripcion", null);
            direccion = getArguments().getString("direccion", null);
            telefono = getArguments().getString("telefono", null);
            email = getArguments().getString("email", null);
            sitioWeb = getArguments().getString("web", null);
        }

        // Validate description
        if (descripcion != null && !descripcion.trim().isEmpty()) {
            // A description made only of whitespace is dropped, so it cannot leave a blank block
            // ahead of the contact list.
            descripMedio = descripcion;
        } else {
            descripMedio = "";
        }

        // Validate additional information
        if (direccion != null || telefono != null ||
                email != null || sitioWeb != null) {
            // Append the contact info as a list
            if (direccion != null && !direccion.trim().isEmpty()) {
                // The blank line after the description separates it from the list; whichever
                // entry comes first adds it. Entries end in a newline, but the web entry ends the
                // text, so it adds none.
                descripMedio = descripMedio + "\n\n\u00bb "
                        + getString(R.string.direccion_txt) + ": " + direccion + "\n";
            }
            if (telefono != null && !telefono.trim().isEmpty()) {
                // Example: with the description Radio and only a phone set, the result is Radio, a
                // blank line, then the phone entry ending in a newline; after an address entry the
                // text already ends in a newline, so no second blank line is added.
                descripMedio = descripMedio + (descripMedio.endsWith("\n") ? "" : "\n\n") + "\u00bb "
                        + getString(R.string.telefono_txt) + ": " + telefono + "\n";
            }
            if (email != null && !email.trim().isEmpty()) {
                // Same separator rule: the blank line is inserted only when the text so far does
                // not end in a newline.
                descripMedio = descripMedio + (descripMedio.endsWith("\n") ? "" : "\n\n") + "\u00bb "
                        + getString(R.string.correo_txt) + ": " + email + "\n";
            }
            // Blank or whitespace-only contact values are skipped here, although the enclosing
            // check only tested them for null.
            if (sitioWeb != null && !sitioWeb.trim().isEmpty()) {
                // With an empty description and only a website, the text becomes two newlines
                // followed by the website entry, so it starts with a blank line.
                descripMedio = descripMedio + (descripMedio.endsWith("\n") ? "" : "\n\n") + "\u00bb "
                        + getString(R.string.sitio_txt) + ": " + sitioWeb;
            }
        }

        // Trimming catches text left empty by a blank description and no contact entries: a
        // description of spaces with every contact null gives an empty string, and the
        // not-available string is shown instead.
        if (descripMedio.trim().equals("")) {
            // There are no media additional information
            descripMedio = getString(R.string.nodisponible_txt);
        }

        // Validate medium name
        if (titulo == null) titulo = getString(R.string.appConfigNombre);

        // Update media additional information
        TextView nombreMedio = v.findViewById(R.id.titInfoMedio);
        // The title is upper-cased with the default locale.
        nombreMedio.setText(titulo.toUpperCase());
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), nombreMedio);

        TextView infoMedio = v.findViewById(R.id.txtInfoMedio);
        infoMedio.setText(descripMedio);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), infoMedio);

        // Show streaming information
        TextView titInfoStreaming = v.findViewById(R.id.titStreaming);
        titInfoStreaming.setText(getString(R.string.tit_infoStream).toUpperCase());
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), titInfoStreaming);

        TextView textoStreaming = v.findViewById(R.id.txtStreaming);
        textoStreaming.setText(R.string.texto_infoStream);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), textoStreaming);

        // Show app information
        TextView titInfoApp = v.findViewById(R.id.titLaApp);
        titInfoApp.setText(getString(R.string.tit_infoApp).toUpperCase());
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), titInfoApp);

        TextView txtLaApp = v.findViewById(R.id.txtLaApp);
        // The version shown is the literal 1.0.0 appended to the version label, not read from the
        // package; this line is also the tap target for the email intent.
        txtLaApp.setText(getString(R.string.version_txt) + " 1.0.0");
        txtLaApp.setOnClickListener(this);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), txtLaApp);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Get clicked view identifier
        int id = view.getId();
        if (id == R.id.txtLaApp) {
            // Validate and send email message
            Intent devMailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + getString(R.string.credito)));
            if (getContext() != null) AppUtils.startActivitySafely(getContext(), devMailIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the app is in final mode, send analytics data
        if (!getResources().getBoolean(R.bool.appConfigModoPrueba)) {
            if (getContext() != null) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(item.getItemId()));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.getTitle().toString());
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Otros");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }
        }

        // Stays empty for the light theme, so the legal URL then carries no theme parameter.
        String tema = "";
        // Get clicked item identifier
        switch (item.getItemId()) {
            case R.id.item_menu_licencias:
                // Display custom alert with licenses information
                if (getActivity() != null) {
                    // An empty path makes AlertFragment skip the URL branch and read the bundled
                    // licenses page, choosing the dark or light raw resource by the same TEMA
                    // preference; 16 is the title's message code.
                    AlertFragment.showWebAlert(getActivity().getSupportFragmentManager(), 16,
                            "", true);
                }
                return true;
            case R.id.item_menu_legal:
                // Asign theme parameter (light or dark)
                if (getActivity() != null) {
                    if (AppUtils.getPrefBoolean(getContext(), "TEMA", AppUtils.isDarkTheme(getContext()))) {
                        // The theme preference falls back to the system dark-theme check when
                        // unset; in dark theme the URL ends as the configured legal URL plus
                        // ?ref=app_android&id=com.renvenex.romance&tema=oscuro.
                        tema = "&tema=oscuro";
                    }
                    // Display custom alert with legal information
                    AlertFragment.showWebAlert(getActivity().getSupportFragmentManager(), 21,
                            getString(R.string.appConfigURLLegal) + "?ref=app_android&id=com.renvenex.romance" + tema, true);
                }
                return true;
            case R.id.item_menu_tienda:
                // Opening the store page is delegated to AppUtils with the fragment's current
                // context.
                AppUtils.openStorePage(getContext());
                return true;
            default:
                // Unhandled items go to the default implementation, which returns false.
                return super.onOptionsItemSelected(item);
        }
    }
}
