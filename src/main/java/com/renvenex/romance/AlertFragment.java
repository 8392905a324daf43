package com.renvenex.romance;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * One dialog fragment that shows either a text alert or a web alert, picked by the
 * CONTENIDO_ALERTA argument. Every static show method uses one shared tag, so at most one alert
 * from here is kept at a time.
 */
public class AlertFragment extends DialogFragment {

    private WebView webView;
    private ProgressBar progressBar;

    private AsyncTask<Void, Void, String> loadTask;

    private String webPath = "";

    /**
     * Shows a new alert with a title and a message.
     * @param manager FragmentManager to apply fragment transactions.
     *
     * You could set the following arguments to additionals definitions:
     * @param titulo Integer with the message code of the title, or <b>zero (0)</b>.
     * @param texto Integer with the message code of the text, or <b>zero (0)</b>.
     * @param loader Boolean: <b>true</b> to display the loader, <b>false</b> to hide the loader.
     * @param mostrarBotonCerrar Boolean: <b>true</b> to display a close button, <b>false</b> otherwise
     * @param cancelable Boolean: <b>true</b> to allow closes this alert clicking the background,
     *                           <b>false</b> to don't allows it.
     */
    public static void showTitledAlert(FragmentManager manager, int titulo, int texto, boolean loader, boolean mostrarBotonCerrar, boolean cancelable) {
        // Configure transaction to show fragment
        FragmentTransaction ft = manager.beginTransaction();
        // To know if an alert is already shown
        Fragment prev = manager.findFragmentByTag("com.renvenex.romance.FragPopUp");
        // The earlier alert under the same tag is removed in the same transaction as the new one,
        // so two never stack.
        if (prev != null) {
            // Try to dismiss older fragment
            ft.remove(prev);
        }
        // Adds this transaction to the back stack, so going back can undo the swap.
        ft.addToBackStack(null);

        DialogFragment alertFragment = newTitledAlert(titulo, texto, loader, mostrarBotonCerrar, cancelable);
        // Errors from show, such as a state-loss exception after the state is saved, are only
        // logged, so the alert may not appear.
        try {
            // Try to apply changes to show the alert
            alertFragment.show(ft, "com.renvenex.romance.FragPopUp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a new alert with a message.
     * @param manager FragmentManager to apply fragment transactions.
     *
     * You could set the following arguments to additionals definitions:
     * @param texto Integer with the message code of the text, or <b>zero (0)</b>.
     * @param loader Boolean: <b>true</b> to display the loader, <b>false</b> to hide the loader.
     * @param mostrarBotonCerrar Boolean: <b>true</b> to display a close button, <b>false</b> otherwise
     * @param cancelable Boolean: <b>true</b> to allow closes this alert clicking the background,
     *                           <b>false</b> to don't allows it.
     */
    public static void showAlert(FragmentManager manager, int texto, boolean loader, boolean mostrarBotonCerrar, boolean cancelable) {
        // Configure transaction to show fragment
        FragmentTransaction ft = manager.beginTransaction();
        // To know if an alert is already shown
        Fragment prev = manager.findFragmentByTag("com.renvenex.romance.FragPopUp");
        if (prev != null) {
            // Try to dismiss older fragment
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment alertFragment = newAlert(texto, loader, mostrarBotonCerrar, cancelable);
        try {
            // Try to apply changes to show the alert
            alertFragment.show(ft, "com.renvenex.romance.FragPopUp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static AlertFragment newTitledAlert(int titulo, int texto, boolean loader, boolean mostrarBotonCerrar, boolean cancelable) {
        AlertFragment alertFragment = new AlertFragment();

        // Define arguments to the new fragment
        Bundle args = new Bundle();
        args.putString("CONTENIDO_ALERTA", "MENSAJE");
        args.putInt("keyIntTitulo", titulo);
        args.putInt("keyIntTexto", texto);
        args.putBoolean("keyLoader", loader);
        args.putBoolean("keyMostrarBotonCerrar", mostrarBotonCerrar);
        args.putBoolean("keyCancelable", cancelable);
        alertFragment.setArguments(args);

        return alertFragment;
    }

    /**
     * Creates a new WebView alert instance.
     * @param manager FragmentManager to apply fragment transactions.
     *
     * You could set the following arguments to additionals definitions:
     * @param titulo Integer with the message code of the title, or <b>zero (0)</b>.
     * @param path String with the URL to load, or empty to show the licenses.
     * @param mostrarBotonCerrar Boolean: <b>true</b> to display a close button, <b>false</b> otherwise
     */
    public static void showWebAlert(FragmentManager manager, int titulo, String path, boolean mostrarBotonCerrar) {
        // Configure transaction to show fragment
        FragmentTransaction ft = manager.beginTransaction();
        // To know if an alert is already shown
        Fragment prev = manager.findFragmentByTag("com.renvenex.romance.FragPopUp");
        if (prev != null) {
            // Try to dismiss older fragment
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment alertFragment = newWebAlert(titulo, path, mostrarBotonCerrar);
        try {
            // Try to apply changes to show the alert
            alertFragment.show(ft, "com.renvenex.romance.FragPopUp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No cancelable flag is stored, so onCreateDialog falls back to true and web alerts can always
     * be dismissed from outside.
     */
    public static AlertFragment newWebAlert(int titulo, String path, boolean mostrarBotonCerrar) {
        AlertFragment alertFragment = new AlertFragment();

        // Define arguments to the new fragment
        Bundle args = new Bundle();
        args.putString("CONTENIDO_ALERTA", "WEBVIEW");
        args.putInt("keyIntTitulo", titulo);
        args.putString("keyPath", path);
        args.putBoolean("keyMostrarBotonCerrar", mostrarBotonCerrar);
        alertFragment.setArguments(args);

        return alertFragment;
    }

    @SuppressWarnings({"WeakerAccess"})
    public static AlertFragment newAlert(int texto, boolean loader, boolean mostrarBotonCerrar, boolean cancelable) {
        AlertFragment alertFragment = new AlertFragment();

        // Define arguments to the new fragment
        Bundle args = new Bundle();
        // Uses the same MENSAJE kind as the titled alert, but without a title key, so the title
        // reads as zero and stays hidden.
        args.putString("CONTENIDO_ALERTA", "MENSAJE");
        args.putInt("keyIntTexto", texto);
        args.putBoolean("keyLoader", loader);
        args.putBoolean("keyMostrarBotonCerrar", mostrarBotonCerrar);
        args.putBoolean("keyCancelable", cancelable);
        alertFragment.setArguments(args);

        return alertFragment;
    }

    /**
     * Dismiss a previous alert created with the other static methods.
     * @param manager FragmentManager to apply fragment transactions.
     */
    @SuppressWarnings("unused")
    public static void dismissAlert(FragmentManager manager) {
        Fragment prev = manager.findFragmentByTag("com.renvenex.romance.FragPopUp");
        if (prev != null) {
            DialogFragment oldAlert = (DialogFragment) prev;
            try {
                // Exceptions are only logged, so a failed dismissal leaves the alert on screen.
                oldAlert.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps onPostExecute from touching views that no longer exist; a blocking read
        // may still run to its end.
        if (loadTask != null) loadTask.cancel(true);
    }

    private void loadWebContent() {
        loadTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected  String doInBackground(Void... params) {
                // The licenses file is loaded by default; a valid URL path replaces it
                InputStream inputStream = getActivity().getResources().openRawResource(
                        (AppUtils.getPrefBoolean(getContext(), "TEMA", AppUtils.isDarkTheme(getContext())) ?
                                R.raw.licencias_oscuro : R.raw.licencias));
                // Returned for a path that is not a URL or a URL that fails to open, as a small
                // styled page with the error message.
                String contenido = "<html><body style=\"margin: 0; padding: 12px 25px 0px 25px; color: #888888; font-family: sans-serif; font-size: 13px\"><p style=\"margin:0\">"
                        + AppUtils.getErrorMessage(getActivity(), 10)
                        + "</p></body></html>";

                // A null or empty path means the licenses file, picked to match the light or dark
                // theme.
                if (webPath != null && !webPath.isEmpty()) {
                    // The licenses stream is not read on this path.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (AppUtils.matchesKind(webPath, ValidationType.url)) {
                        try {
                            URL url = new URL(webPath);
                            inputStream = url.openStream();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return contenido;
                        }
                    } else {
                        return contenido;
                    }
                }

                // The stream is read with the platform default charset, and each line ends in a
                // newline.
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                // The reader is closed either way; a read error returns the error page instead of
                // the content read so far.
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                        stringBuilder.append("\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return contenido;
                }
                return stringBuilder.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Views are touched only while attached and not cancelled; loadTask stays set
                // otherwise.
                if (getActivity() != null && !isCancelled()) {
                    progressBar.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    // A null base URL means the HTML loads with no origin to resolve relative
                    // links against.
                    webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
                    loadTask = null;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            // Without an activity the default dialog is returned, and no arguments are applied.
            return super.onCreateDialog(savedInstanceState);
        }

        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A inflater to elements
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflate the custom view used to fill the dialog
        View view = inflater.inflate(R.layout.frag_alerta, null);
        // Set the custom view in the alert
        builder.setView(view);

        Bundle argumentos = getArguments();
        
        // Without a content kind the dialog keeps the bare layout and the platform default cancel
        // behaviour.
        if (argumentos != null && argumentos.getString("CONTENIDO_ALERTA", null) != null) {
            int titulo = 0, mensaje = 0;
            boolean cancelable = true, mostrarBotonCerrar = false, loader = false;

            // Switch to see if it is a text alert or a layout alert
            switch (argumentos.getString("CONTENIDO_ALERTA", null)) {
                case "WEBVIEW":
                    // A web view alert. Get the view references
                    webPath = argumentos.getString("keyPath", null);

                    RelativeLayout containerLayout = view.findViewById(R.id.contenedor_webview_alerta);
                    webView = view.findViewById(R.id.webview_alerta);
                    progressBar = view.findViewById(R.id.loader_webview_alerta);

                    containerLayout.setVisibility(View.VISIBLE);

                    // Start to load the web page or file
                    loadWebContent();
                    break;
                default:
                    break;
            }

            // Get arguments and define its values by default
            titulo = argumentos.getInt("keyIntTitulo", 0);
            mensaje = argumentos.getInt("keyIntTexto", 0);
            cancelable = argumentos.getBoolean("keyCancelable", true);
            mostrarBotonCerrar = argumentos.getBoolean("keyMostrarBotonCerrar", false);
            loader = argumentos.getBoolean("keyLoader", false);

            // Validate if there are a title to show
            if (titulo != 0) {
                TextView tituloAlerta = view.findViewById(R.id.titulo_alerta);
                try {
                    // Title codes go through the error message lookup, not plain string resources;
                    // a failed lookup leaves the title hidden.
                    tituloAlerta.setText(AppUtils.getErrorMessage(getContext(), titulo).toUpperCase());
                    tituloAlerta.setVisibility(View.VISIBLE);
                    AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_negrita), tituloAlerta);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Validate if there are an alert message to show
            if (mensaje != 0) {
                // Set the message's alert
                LinearLayout mensajeContainer = view.findViewById(R.id.contenedor_texto_alerta);
                mensajeContainer.setVisibility(View.VISIBLE);
                TextView mensajeAlerta = view.findViewById(R.id.texto_alerta);
                AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), mensajeAlerta);
                try {
                    mensajeAlerta.setText(AppUtils.getErrorMessage(getActivity(), mensaje));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed lookup shows the not-available text instead of an empty message.
                    mensajeAlerta.setText(R.string.nodisponible_txt);
                }
            }

            // Show the alert loader
            if (loader) {
                ProgressBar loaderAlerta = view.findViewById(R.id.loader_alerta);
                loaderAlerta.setVisibility(View.VISIBLE);
            }
            
            // Validate if the close button should be displayed
            if (mostrarBotonCerrar) {
                // Configure and show the close button
                builder.setNegativeButton(R.string.cerrar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }

            // Set if the alert will be cancelable
            // If the alert is cannot be cancelled, it should be force by the developer to close
            // When it needs to be removed
            setCancelable(cancelable);
        }

        // Set information for the alerts dialog
        final AlertDialog alertDialog = builder.create();

        if (alertDialog.getWindow() != null) {
            // Animation is skipped when the preference is off or the dialog has no window.
            if (AppUtils.getPrefBoolean(getContext(), "ANIMACIONES", true)) {
                // Define slide animation for this alert
                alertDialog.getWindow().getAttributes().windowAnimations =
                        R.style.AnimAlerta;
            }
        }

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (getActivity() != null) {
                    Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (negativeButton != null) AppUtils.applyFontToButton(getActivity(), getString(R.string.fuente_fina), negativeButton);
                    Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) AppUtils.applyFontToButton(getActivity(), getString(R.string.fuente_fina), positiveButton);
                    Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (neutralButton != null) AppUtils.applyFontToButton(getActivity(), getString(R.string.fuente_fina), neutralButton);
                }
            }
        });

        // Return dialog (alert)
        return alertDialog;
    }
}
