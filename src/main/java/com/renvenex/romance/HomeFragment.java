package com.renvenex.romance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows the medium logo and, when recordings exist, a button that opens them; the host activity
 * must implement LogoListener.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout container;
    private c.b.a.b0.d_2<Bitmap> logoRequest;

    private LogoListener listener;

    interface LogoListener {

        void onLoadStart2();
        void onLoadEnd();
    }

    @Override
    public void X(Bundle savedInstanceState) {
        super.X(savedInstanceState);

        if (h() != null) {
            boolean animate = AppUtils.getPrefBoolean(h(), "ANIMACIONES", true);
            // If animations are allowed, animate the container
            if (animate && container != null) {
                AppUtils.startViewAnimation(h(), container, android.R.anim.fade_in);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // LogoListener, so every host must implement it.
        listener = (LogoListener) context;
    }

    @Override
    public void d0(Bundle savedInstanceState) {
        super.d0(savedInstanceState);
        k1(true);
        p1(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_reproductor, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frag_inicio, container, false);
        this.container = v.findViewById(R.id.contenedor_pr_inicio);

        String logo = null;
        if (m() != null) {
            // The logo is loaded whenever arguments exist, even when the key is absent and the URL
            // is null.
            logo = m().getString("logo");
            loadLogo(logo, v.findViewById(R.id.logo_medio));
        }

        // If the medium has recordings
        if (m() != null && m().getBoolean("grabaciones")) {
            Log.i("INFO", "Hay Grabaciones");
            // Add button to open the list of recordings
            Button botonGrabaciones = v.findViewById(R.id.btn_grabados);
            String txt;
            txt = getString(R.string.menu_escuchar_grabados) + " \u2192";
            botonGrabaciones.setText(txt);
            botonGrabaciones.setOnClickListener(this);
            AppUtils.applyFontToButton(o(), getString(R.string.fuente_negrita),
                    botonGrabaciones);
        }

        return v;
    }

    void loadLogo(String url, final ImageView imageView) {
        // Any request still running is cancelled first, so an older callback cannot overwrite the
        // new image.
        if (logoRequest != null && !logoRequest.isCancelled()) {
            cancelLogoLoad();
        }
        if (listener != null) listener.onLoadStart2();
        logoRequest = c.b.b.j.r(this).h(url)
                .g()
                .g(new c.b.a.b0.e_2<Bitmap>() {
                    @Override
                    public void c(Exception e, Bitmap bitmap) {
                        // The finished request is released so that cancelLogoLoad in the view
                        // teardown has nothing left to cancel.
                        cancelLogoLoad();
                        if (listener != null) listener.onLoadEnd();
                        // On error a tinted placeholder is shown; any failure while building it is
                        // logged and the image is left unchanged.
                        if (e != null) {
                            if (o() != null) {
                                try {
                                    Drawable drawable = b.f.h.a_2.f(o(), R.drawable.no_logo);
                                    // The tint uses the theme primary color so the placeholder
                                    // matches the current theme.
                                    AppUtils.tintDrawable(drawable, AppUtils.resolveColor(h(), ThemeColor.primario));
                                    imageView.setImageDrawable(drawable);
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                        } else {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
    }

    void cancelLogoLoad() {
        if (logoRequest != null) {
            logoRequest.cancel();
            logoRequest = null;
        }
    }

    @Override
    public void i0() {
        super.i0();
        cancelLogoLoad();
        if (listener != null) listener.onLoadEnd();
    }

    @Override
    public void l0() {
        super.l0();
        // Cleared so no callback reaches the detached activity.
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // Get clicked view identifier
        int id = view.getId();
        if (id == R.id.btn_grabados) {
            // Open recordings activity
            Intent listRecordsIntent = new Intent(o(), ActiGrabaciones.class);

            // Get recordings information
            if (m() != null) {
                listRecordsIntent.putExtra("idMedio", m().getString("medio", null));
                listRecordsIntent.putExtra("nombreMedio", m().getString("titulo", null));
                listRecordsIntent.putExtra("grabURL", m().getString("grabaciones_url", null));
                listRecordsIntent.putExtra("logoGrande", m().getString("logo", null));
            }

            // The extras are left out when there are no arguments; the activity is still started.
            if (o() != null) AppUtils.startActivitySafely(o(), listRecordsIntent);

            if (h() != null) {
                // Add animation
                if (AppUtils.getPrefBoolean(o(), "ANIMACIONES", true)) {
                    // Must run right after the activity is started to replace its transition; zero
                    // values turn the animation off.
                    h().overridePendingTransition(R.anim.acti_desde_derecha, R.anim.acti_hacia_izquierda);
                } else {
                    h().overridePendingTransition(0, 0);
                }
            }
        }
    }

    @Override
    public boolean r0(MenuItem item) {
        // If the app is in final mode, send analytics data
        if (!getResources().getBoolean(R.bool.appConfigModoPrueba)) {
            if (o() != null) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(o());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(item.getItemId()));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.getTitle().toString());
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Otros");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }
        }

        // Get clicked item identifier
        if (item.getItemId() == R.id.boton_compartir) {
            // Create intent sending message to share the app
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.compartir_tit));

            String texto = getText(R.string.compartir_txt) + " " + getString(R.string.appConfigNombre)
                    + " " + getText(R.string.compartir_txt_1)
                    + " https://play.google.com/store/apps/details?id=com.renvenex.romance";
            sendIntent.putExtra(Intent.EXTRA_TEXT, texto);
            sendIntent.setType("text/plain");

            startActivity(Intent.createChooser(sendIntent, getString(R.string.compartir)));
            return true;
        }
        return super.r0(item);
    }
}
