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

/**
 * Splash screen. It loads the remote JSON config and copies its fields as extras onto the intent
 * for ActiPrincipal. It may ask the user to update, then finishes.
 */
public class ActiInicio extends AppCompatActivity {

    /**
     * Created once in onCreate and filled by the config callback. A retry writes into the same
     * intent, so extras set by an earlier attempt stay unless overwritten.
     */
    private Intent nextIntent;
    /**
     * At most one config request is tracked. It is cleared in the callback and cancelled before a
     * new load starts.
     */
    private c.b.a.b0.d_2<c.a.c.a_2> pendingRequest;

    private ProgressBar progressBar;
    /**
     * Stays 0 unless the config carries latest_version. Values of 0 or 1 never trigger the update
     * prompt.
     */
    private int latestVersion = 0;

    //cancela la petición de configuración pendiente
    void cancelPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    //auxiliar para desplegar errores
    void showErrorDialog(String errorMsg) {
        progressBar.setVisibility(View.INVISIBLE);
        String titError = AppUtils.createFontSpan(this, getString(R.string.fuente_negrita), getString(R.string.error)).toString().toUpperCase();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.d(false);
        builder.n(titError);
        builder.g(errorMsg);
        builder.l(getString(R.string.reintentar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Retries always go to the alternate config URL, not the one that failed. Repeated
                // retries keep using the alternate.
                loadConfig(getString(R.string.appConfigURLConfigAlt));
            }
        });
        builder.i(getString(R.string.menu_salir), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        final AlertDialog dialog = builder.a();
        // Animations default to on when the preference is unset. getWindow can return null, so it
        // is checked.
        if (AppUtils.getPrefBoolean(this, "ANIMACIONES", true) && dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimAlerta;
        // The message view and buttons are looked up once the dialog is showing. Buttons that are
        // absent are skipped.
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

    /**
     * Fetches the config from urlConfig. An invalid URL shows error 18 at once and starts no
     * request.
     */
    void loadConfig(String urlConfig) {
        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (!AppUtils.matchesKind(urlConfig, ValidationType.url)) {
            showErrorDialog(AppUtils.getErrorMessage(this, 18));
            return;
        }

        // Cancels any earlier request so only one callback writes into nextIntent.
        if (pendingRequest != null && !pendingRequest.isCancelled()) cancelPendingRequest();

        c.b.b.a0.g_2<c.b.b.a0.c_2> builder = c.b.b.j.q(this);
        builder.h(urlConfig);
        pendingRequest = ((c.b.b.a0.c_2) ((c.b.b.a0.c_2) builder).e()).a().g(new c.b.a.b0.e_2<c.a.c.a_2>() {

            @Override
            public void c(Exception e, c.a.c.a_2 result) {
                // The request has finished, so the field is just released.
                cancelPendingRequest();
                if (e != null) {
                    // If the exception has no message, a "check connection" hint is shown instead
                    // of the raw text.
                    showErrorDialog(getString(R.string.error_json_txt) + ((e.getLocalizedMessage() == null) ? " " + getString(R.string.error_verificar_conexion) : "\n" + getString(R.string.mensaje) + ": " + e.getLocalizedMessage()));
                    return;
                }
                try {
                    c.a.c.e_2 objConfig = result.s(0).i();
                    // medio, titulo and stream_url are required and must be non-blank after
                    // trimming. Otherwise error 19 is shown and nothing moves on.
                    if (objConfig.u("medio") && !objConfig.t("medio").o() && !objConfig.t("medio").k().trim().isEmpty()
                            && objConfig.u("titulo") && !objConfig.t("titulo").o() && !objConfig.t("titulo").k().trim().isEmpty()
                            && objConfig.u("stream_url") && !objConfig.t("stream_url").o() && !objConfig.t("stream_url").k().trim().isEmpty()) {
                        nextIntent.putExtra("medio", objConfig.t("medio").k().trim());
                        nextIntent.putExtra("titulo", objConfig.t("titulo").k().trim());
                        nextIntent.putExtra("stream_url", objConfig.t("stream_url").k().trim());
                        // Optional fields are copied trimmed when present. Unlike the required
                        // ones, an empty string is passed on as is.
                        if (objConfig.u("descripcion") && !objConfig.t("descripcion").o())
                            nextIntent.putExtra("descripcion", objConfig.t("descripcion").k().trim());
                        if (objConfig.u("logo") && !objConfig.t("logo").o())
                            nextIntent.putExtra("logo", objConfig.t("logo").k().trim());
                        if (objConfig.u("direccion") && !objConfig.t("direccion").o())
                            nextIntent.putExtra("direccion", objConfig.t("direccion").k().trim());
                        if (objConfig.u("telefono") && !objConfig.t("telefono").o())
                            nextIntent.putExtra("telefono", objConfig.t("telefono").k().trim());
                        if (objConfig.u("email") && !objConfig.t("email").o())
                            nextIntent.putExtra("email", objConfig.t("email").k().trim());
                        if (objConfig.u("web") && !objConfig.t("web").o())
                            nextIntent.putExtra("web", objConfig.t("web").k().trim());
                        if (objConfig.u("iframe_label") && !objConfig.t("iframe_label").o())
                            nextIntent.putExtra("iframe_label", objConfig.t("iframe_label").k().trim());
                        if (objConfig.u("iframe_url") && !objConfig.t("iframe_url").o())
                            nextIntent.putExtra("iframe_url", objConfig.t("iframe_url").k().trim());
                        if (objConfig.u("iframe2_label") && !objConfig.t("iframe2_label").o())
                            nextIntent.putExtra("iframe2_label", objConfig.t("iframe2_label").k().trim());
                        if (objConfig.u("iframe2_url") && !objConfig.t("iframe2_url").o())
                            nextIntent.putExtra("iframe2_url", objConfig.t("iframe2_url").k().trim());
                        if (objConfig.u("iframe3_label") && !objConfig.t("iframe3_label").o())
                            nextIntent.putExtra("iframe3_label", objConfig.t("iframe3_label").k().trim());
                        if (objConfig.u("iframe3_url") && !objConfig.t("iframe3_url").o())
                            nextIntent.putExtra("iframe3_url", objConfig.t("iframe3_url").k().trim());
                        if (objConfig.u("iframe4_label") && !objConfig.t("iframe4_label").o())
                            nextIntent.putExtra("iframe4_label", objConfig.t("iframe4_label").k().trim());
                        if (objConfig.u("iframe4_url") && !objConfig.t("iframe4_url").o())
                            nextIntent.putExtra("iframe4_url", objConfig.t("iframe4_url").k().trim());
                        // Only the text "true", in any case, gives true. Any other text gives
                        // false.
                        if (objConfig.u("video") && !objConfig.t("video").o())
                            nextIntent.putExtra("video", objConfig.t("video").k().trim().equalsIgnoreCase("true"));
                        if (objConfig.u("grabaciones") && !objConfig.t("grabaciones").o())
                            nextIntent.putExtra("grabaciones", objConfig.t("grabaciones").k().trim().equalsIgnoreCase("true"));
                        if (objConfig.u("grabaciones_url") && !objConfig.t("grabaciones_url").o())
                            nextIntent.putExtra("grabaciones_url", objConfig.t("grabaciones_url").k().trim());
                        if (objConfig.u("facebook") && !objConfig.t("facebook").o())
                            nextIntent.putExtra("facebook", objConfig.t("facebook").k().trim());
                        if (objConfig.u("twitter") && !objConfig.t("twitter").o())
                            nextIntent.putExtra("twitter", objConfig.t("twitter").k().trim());
                        if (objConfig.u("instagram") && !objConfig.t("instagram").o())
                            nextIntent.putExtra("instagram", objConfig.t("instagram").k().trim());
                        // Kept in the field rather than the intent, because it drives the update
                        // prompt below.
                        if (objConfig.u("latest_version") && !objConfig.t("latest_version").o())
                            latestVersion = objConfig.t("latest_version").c();
                        if (objConfig.u("whatsapp") && !objConfig.t("whatsapp").o())
                            nextIntent.putExtra("whatsapp", objConfig.t("whatsapp").k().trim());
                        // Defaults to true when the key is absent. When present, only "true" in
                        // any case enables the menu.
                        nextIntent.putExtra("habilitar_menu", !objConfig.u("habilitar_menu") || objConfig.t("habilitar_menu").k().trim().equalsIgnoreCase("true"));
                        // Prompts only if the stored VERSION (default 1) is below latestVersion
                        // and latestVersion > 1. Example: stored 1, latest 3 shows the prompt.
                        // Choosing "later" stores 3, so the next prompt waits for version 4.
                        if (AppUtils.getPrefLong(ActiInicio.this, "VERSION", 1L) < latestVersion && latestVersion > 1) {
                            View viewAlerta = LayoutInflater.from(ActiInicio.this).inflate(R.layout.frag_alerta, null);
                            AlertDialog.Builder alertaBuilder = new AlertDialog.Builder(ActiInicio.this);
                            alertaBuilder.d(false);
                            alertaBuilder.o(viewAlerta);
                            alertaBuilder.i(getString(R.string.mas_tarde), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Storing the version here stops the prompt from reappearing
                                    // until a higher version is reported.
                                    AppUtils.putLongPref(ActiInicio.this, "VERSION", latestVersion);
                                    goToMainActivity();
                                }
                            });
                            alertaBuilder.j(getString(R.string.menu_salir), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            final AlertDialog updateDialog = alertaBuilder.a();
                            if (AppUtils.getPrefBoolean(ActiInicio.this, "ANIMACIONES", true) && updateDialog.getWindow() != null)
                                updateDialog.getWindow().getAttributes().windowAnimations = R.style.AnimAlerta;
                            viewAlerta.findViewById(R.id.actualizacion_alerta).setVisibility(View.VISIBLE);
                            TextView txtTitle = viewAlerta.findViewById(R.id.titActualizacion);
                            txtTitle.setText(getString(R.string.tit_actualizacion).toUpperCase());
                            AppUtils.applyFontToTextView(ActiInicio.this, getString(R.string.fuente_negrita), txtTitle);
                            AppUtils.applyFontToTextView(ActiInicio.this, getString(R.string.fuente_fina), (TextView) viewAlerta.findViewById(R.id.txtActualizacion));
                            Button btnActualizar = viewAlerta.findViewById(R.id.btnActualizacion);
                            btnActualizar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stores the version before opening the store, then finishes
                                    // without starting ActiPrincipal.
                                    AppUtils.putLongPref(ActiInicio.this, "VERSION", latestVersion);
                                    AppUtils.openStorePage(ActiInicio.this);
                                    updateDialog.dismiss();
                                    finish();
                                }
                            });
                            AppUtils.applyFontToButton(ActiInicio.this, getString(R.string.fuente_negrita), btnActualizar);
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
                    // Any failure while reading the config lands here. getLocalizedMessage may be
                    // null.
                    showErrorDialog(ex.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Starts ActiPrincipal with the gathered extras and finishes, so Back does not return to this
     * screen.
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
        // Must exist before loadConfig, because the callback writes extras into it.
        nextIntent = new Intent(ActiInicio.this, ActiPrincipal.class);
        progressBar = (ProgressBar)findViewById(R.id.ruedaProgreso);
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.resolveColor(this, ThemeColor.primario), PorterDuff.Mode.SRC_IN);
        c.b.b.j.k(this).i().h(false);
        // The topic subscription is skipped when appConfigModoPrueba is true.
        if (!getResources().getBoolean(R.bool.appConfigModoPrueba))
            FirebaseMessaging.getInstance().f(getString(R.string.appConfigFIRTopic1));
        // The first attempt uses the primary URL. Only retries use the alternate.
        loadConfig(getString(R.string.appConfigURLConfig));
    }
}
