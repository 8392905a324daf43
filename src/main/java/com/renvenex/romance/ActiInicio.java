/*
 * Startup screen that downloads a JSON array of app settings, checks the first object for the
 * required keys, copies its fields into extras on an intent for ActiPrincipal, and then either
 * opens that activity or first shows an update prompt. onCreate builds nextIntent and starts
 * loadConfig with the primary URL. The Ion callback fills nextIntent and latestVersion, then ends
 * in goToMainActivity, the update dialog, or showErrorDialog. The error dialog's retry calls
 * loadConfig again with the alternate URL. pendingRequest tracks the one request in flight.
 */
package com.renvenex.romance;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class ActiInicio extends AppCompatActivity {

    /**
     * Created once in onCreate and reused on every retry, so each later response overwrites the
     * same extras through putExtra.
     */
    private Intent nextIntent;
    /**
     * The Ion future for the request in flight, or null when there is none.
     */
    private Future<JsonArray> pendingRequest;

    private ProgressBar progressBar;
    /**
     * Stays 0 when the response has no latest_version, which keeps the update check below from
     * ever passing.
     */
    private int latestVersion = 0;

    //cancela la petición de configuración pendiente
    void cancelPendingRequest() {
        // Cancels the request and clears the field, so a later loadConfig sees that no request is
        // pending.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    //auxiliar para desplegar errores
    void showErrorDialog(String errorMsg) {
        // The spinner is hidden because the dialog takes the place of the loading state.
        progressBar.setVisibility(View.INVISIBLE);
        // Only the span's text survives toString, and it is uppercased for the title.
        String titError = AppUtils.createFontSpan(this, getString(R.string.fuente_negrita), getString(R.string.error)).toString().toUpperCase();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancellable, so the back key cannot dismiss it and the user must pick retry or exit.
        builder.setCancelable(false);
        builder.setTitle(titError);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(getString(R.string.reintentar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Every retry loads the alternate config URL, not the one used in onCreate.
                loadConfig(getString(R.string.appConfigURLConfigAlt));
            }
        });
        builder.setNegativeButton(getString(R.string.menu_salir), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        // The custom animation is applied only when the ANIMACIONES preference is on (default
        // true) and the dialog has a window.
        if (AppUtils.getPrefBoolean(this, "ANIMACIONES", true) && dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimAlerta;
        // Fonts are set in onShow because the message view and buttons can only be looked up once
        // the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dInterface) {
                TextView txtView = dialog.findViewById(android.R.id.message);
                if(txtView != null)
                    AppUtils.applyFontToTextView(ActiInicio.this, getString(R.string.fuente_fina), txtView);
                Button button;
                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (button != null)
                    AppUtils.applyFontToButton(ActiInicio.this, getString(R.string.fuente_fina), button);
                button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null)
                    AppUtils.applyFontToButton(ActiInicio.this, getString(R.string.fuente_fina), button);
                button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (button != null)
                    AppUtils.applyFontToButton(ActiInicio.this, getString(R.string.fuente_fina), button);
            }
        });
        dialog.show();
    }

    void loadConfig(String urlConfig) {
        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        // An invalid URL never reaches Ion. The error dialog opens with message 18, and its retry
        // moves on to the alternate URL.
        if (!AppUtils.matchesKind(urlConfig, ValidationType.url)) {
            showErrorDialog(AppUtils.getErrorMessage(this, 18));
            return;
        }

        // Any earlier request is abandoned before the field is replaced by the new one.
        if (pendingRequest != null && !pendingRequest.isCancelled()) cancelPendingRequest();

        (pendingRequest = Ion.with(this).load(urlConfig).noCache().asJsonArray()).setCallback(new FutureCallback<JsonArray>() {

            @Override
            public void onCompleted(Exception e, JsonArray result) {
                // The request is finished, so the field is cleared here and a later loadConfig
                // starts clean.
                cancelPendingRequest();
                if (e != null) {
                    // With no detail from the exception, a space and the check-your-connection
                    // text follow the base error. Otherwise a newline, the "mensaje" label and the
                    // exception text follow it.
                    showErrorDialog(getString(R.string.error_json_txt) + ((e.getLocalizedMessage() == null) ? " " + getString(R.string.error_verificar_conexion) : "\n" + getString(R.string.mensaje) + ": " + e.getLocalizedMessage()));
                    return;
                }
                try {
                    // Only the first element is used. An empty array or a non-object element
                    // throws, and the catch below shows that as an error.
                    JsonObject objConfig = result.get(0).getAsJsonObject();
                    // All three required keys must be present, non-null and non-blank after
                    // trimming. Otherwise error 19 is shown and no extras are used.
                    if (objConfig.has("medio") && !objConfig.get("medio").isJsonNull() && !objConfig.get("medio").getAsString().trim().isEmpty()
                            && objConfig.has("titulo") && !objConfig.get("titulo").isJsonNull() && !objConfig.get("titulo").getAsString().trim().isEmpty()
                            && objConfig.has("stream_url") && !objConfig.get("stream_url").isJsonNull() && !objConfig.get("stream_url").getAsString().trim().isEmpty()) {
                        // Every string extra is stored trimmed.
                        nextIntent.putExtra("medio", objConfig.get("medio").getAsString().trim());
                        nextIntent.putExtra("titulo", objConfig.get("titulo").getAsString().trim());
                        nextIntent.putExtra("stream_url", objConfig.get("stream_url").getAsString().trim());
                        // Optional keys are copied only when present and not JSON null. Unlike the
                        // required keys, a blank value is still copied.
                        if (objConfig.has("descripcion") && !objConfig.get("descripcion").isJsonNull())
                            nextIntent.putExtra("descripcion", objConfig.get("descripcion").getAsString().trim());
                        if (objConfig.has("logo") && !objConfig.get("logo").isJsonNull())
                            nextIntent.putExtra("logo", objConfig.get("logo").getAsString().trim());
                        if (objConfig.has("direccion") && !objConfig.get("direccion").isJsonNull())
                            nextIntent.putExtra("direccion", objConfig.get("direccion").getAsString().trim());
                        if (objConfig.has("telefono") && !objConfig.get("telefono").isJsonNull())
                            nextIntent.putExtra("telefono", objConfig.get("telefono").getAsString().trim());
                        if (objConfig.has("email") && !objConfig.get("email").isJsonNull())
                            nextIntent.putExtra("email", objConfig.get("email").getAsString().trim());
                        if (objConfig.has("web") && !objConfig.get("web").isJsonNull())
                            nextIntent.putExtra("web", objConfig.get("web").getAsString().trim());
                        if (objConfig.has("iframe_label") && !objConfig.get("iframe_label").isJsonNull())
                            nextIntent.putExtra("iframe_label", objConfig.get("iframe_label").getAsString().trim());
                        if (objConfig.has("iframe_url") && !objConfig.get("iframe_url").isJsonNull())
                            nextIntent.putExtra("iframe_url", objConfig.get("iframe_url").getAsString().trim());
                        if (objConfig.has("iframe2_label") && !objConfig.get("iframe2_label").isJsonNull())
                            nextIntent.putExtra("iframe2_label", objConfig.get("iframe2_label").getAsString().trim());
                        if (objConfig.has("iframe2_url") && !objConfig.get("iframe2_url").isJsonNull())
                            nextIntent.putExtra("iframe2_url", objConfig.get("iframe2_url").getAsString().trim());
                        if (objConfig.has("iframe3_label") && !objConfig.get("iframe3_label").isJsonNull())
                            nextIntent.putExtra("iframe3_label", objConfig.get("iframe3_label").getAsString().trim());
                        if (objConfig.has("iframe3_url") && !objConfig.get("iframe3_url").isJsonNull())
                            nextIntent.putExtra("iframe3_url", objConfig.get("iframe3_url").getAsString().trim());
                        if (objConfig.has("iframe4_label") && !objConfig.get("iframe4_label").isJsonNull())
                            nextIntent.putExtra("iframe4_label", objConfig.get("iframe4_label").getAsString().trim());
                        if (objConfig.has("iframe4_url") && !objConfig.get("iframe4_url").isJsonNull())
                            nextIntent.putExtra("iframe4_url", objConfig.get("iframe4_url").getAsString().trim());
                        // Stored as a boolean, not a string. For example "True" gives true, "yes"
                        // gives false, and a missing key adds no extra at all.
                        if (objConfig.has("video") && !objConfig.get("video").isJsonNull())
                            nextIntent.putExtra("video", objConfig.get("video").getAsString().trim().equalsIgnoreCase("true"));
                        if (objConfig.has("grabaciones") && !objConfig.get("grabaciones").isJsonNull())
                            nextIntent.putExtra("grabaciones", objConfig.get("grabaciones").getAsString().trim().equalsIgnoreCase("true"));
                        if (objConfig.has("grabaciones_url") && !objConfig.get("grabaciones_url").isJsonNull())
                            nextIntent.putExtra("grabaciones_url", objConfig.get("grabaciones_url").getAsString().trim());
                        if (objConfig.has("facebook") && !objConfig.get("facebook").isJsonNull())
                            nextIntent.putExtra("facebook", objConfig.get("facebook").getAsString().trim());
                        if (objConfig.has("twitter") && !objConfig.get("twitter").isJsonNull())
                            nextIntent.putExtra("twitter", objConfig.get("twitter").getAsString().trim());
                        if (objConfig.has("instagram") && !objConfig.get("instagram").isJsonNull())
                            nextIntent.putExtra("instagram", objConfig.get("instagram").getAsString().trim());
                        // A non-numeric value makes getAsInt throw, and the catch below turns that
                        // into an error dialog.
                        if (objConfig.has("latest_version") && !objConfig.get("latest_version").isJsonNull())
                            latestVersion = objConfig.get("latest_version").getAsInt();
                        if (objConfig.has("whatsapp") && !objConfig.get("whatsapp").isJsonNull())
                            nextIntent.putExtra("whatsapp", objConfig.get("whatsapp").getAsString().trim());
                        // Defaults to true when the key is absent or null. When present, only
                        // "true" in any case enables the menu.
                        nextIntent.putExtra("habilitar_menu", !objConfig.has("habilitar_menu") || objConfig.get("habilitar_menu").isJsonNull() || objConfig.get("habilitar_menu").getAsString().trim().equalsIgnoreCase("true"));
                        // The stored VERSION defaults to 1. If it is 1 and the server sends 5, the
                        // prompt appears. If the server sends 1 or less, or the stored value is
                        // already 5, the app goes straight on.
                        if (AppUtils.getPrefLong(ActiInicio.this, "VERSION", 1L) < latestVersion && latestVersion > 1) {
                            View viewAlerta = LayoutInflater.from(ActiInicio.this).inflate(R.layout.frag_alerta, null);
                            AlertDialog.Builder alertaBuilder = new AlertDialog.Builder(ActiInicio.this);
                            // Not cancellable, so the user must choose update, later or exit.
                            alertaBuilder.setCancelable(false);
                            alertaBuilder.setView(viewAlerta);
                            alertaBuilder.setNegativeButton(getString(R.string.mas_tarde), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Choosing later stores the server version, so this prompt
                                    // stays hidden until the server reports a higher number.
                                    AppUtils.putLongPref(ActiInicio.this, "VERSION", latestVersion);
                                    goToMainActivity();
                                }
                            });
                            alertaBuilder.setNeutralButton(getString(R.string.menu_salir), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            final AlertDialog updateDialog = alertaBuilder.create();
                            if (AppUtils.getPrefBoolean(ActiInicio.this, "ANIMACIONES", true) && updateDialog.getWindow() != null)
                                updateDialog.getWindow().getAttributes().windowAnimations = R.style.AnimAlerta;
                            // The layout's update section is made visible here because this is the
                            // dialog's update use.
                            viewAlerta.findViewById(R.id.actualizacion_alerta).setVisibility(View.VISIBLE);
                            TextView txtTitle = viewAlerta.findViewById(R.id.titActualizacion);
                            txtTitle.setText(getString(R.string.tit_actualizacion).toUpperCase());
                            AppUtils.applyFontToTextView(ActiInicio.this, getString(R.string.fuente_negrita), txtTitle);
                            AppUtils.applyFontToTextView(ActiInicio.this, getString(R.string.fuente_fina), viewAlerta.findViewById(R.id.txtActualizacion));
                            Button btnActualizar = viewAlerta.findViewById(R.id.btnActualizacion);
                            btnActualizar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The version is recorded and the store page is opened. The
                                    // activity then finishes without starting the main screen.
                                    AppUtils.putLongPref(ActiInicio.this, "VERSION", latestVersion);
                                    AppUtils.openStorePage(ActiInicio.this);
                                    updateDialog.dismiss();
                                    finish();
                                }
                            });
                            AppUtils.applyFontToButton(ActiInicio.this, getString(R.string.fuente_negrita), btnActualizar);
                            // No positive button is set on this builder, and each button lookup is
                            // null-checked before its font is applied.
                            updateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dInterface) {
                                    TextView txtView = updateDialog.findViewById(android.R.id.message);
                                    if(txtView != null)
                                        AppUtils.applyFontToTextView(ActiInicio.this, getString(R.string.fuente_fina), txtView);
                                    Button button;
                                    button = updateDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    if (button != null)
                                        AppUtils.applyFontToButton(ActiInicio.this, getString(R.string.fuente_fina), button);
                                    button = updateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    if (button != null)
                                        AppUtils.applyFontToButton(ActiInicio.this, getString(R.string.fuente_fina), button);
                                    button = updateDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                    if (button != null)
                                        AppUtils.applyFontToButton(ActiInicio.this, getString(R.string.fuente_fina), button);
                                }
                            });
                            updateDialog.show();
                        } else//Pasar a la siguiente activity
                            goToMainActivity();
                    } else
                        showErrorDialog(AppUtils.getErrorMessage(ActiInicio.this, 19));
                } catch (Exception ex) {
                    // Any parse failure, such as a missing element or a wrong type, shows its
                    // message in the same retry dialog.
                    showErrorDialog(ex.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Starts the main activity with all collected extras. Finishing afterwards keeps the back key
     * from returning to this screen.
     */
    void goToMainActivity() {
        if(progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
        startActivity(nextIntent);
        finish();
    }

    //Activity Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_inicio);
        nextIntent = new Intent(ActiInicio.this, ActiPrincipal.class);
        progressBar = findViewById(R.id.ruedaProgreso);
        // The spinner is tinted with the theme's primario color.
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.resolveColor(this, ThemeColor.primario), PorterDuff.Mode.SRC_IN);
        Ion.getDefault(this).getConscryptMiddleware().enable(false);
        // The push topic subscription is skipped when the test-mode boolean resource is true.
        if (!getResources().getBoolean(R.bool.appConfigModoPrueba))
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.appConfigFIRTopic1));
        // The first attempt uses the primary config URL. Only retries use the alternate one.
        loadConfig(getString(R.string.appConfigURLConfig));
    }
}
