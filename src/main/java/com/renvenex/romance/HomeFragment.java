/*
 * Shows the home screen for one medium: it inflates a layout, loads a logo from the URL in its
 * arguments through Ion and, when the arguments set the recordings flag, wires a button that opens
 * the recordings screen with the medium's details as extras. The host activity must implement
 * LogoListener, which is told when a logo load starts and ends so it can show progress. The
 * pending request is kept in logoRequest and is cancelled on a new load, on completion and when
 * the view is destroyed. The options menu offers a share action and logs taps to analytics outside
 * test mode.
 */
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view captured in onCreateView so that onActivityCreated, which runs after it, can fade
     * it in; it stays null if the layout lacks that id.
     */
    private RelativeLayout container;
    /**
     * The logo load still in flight, or null when none is pending; loadLogo replaces it and
     * cancelLogoLoad clears it.
     */
    private Future<Bitmap> logoRequest;

    /**
     * Set from the host context in onAttach and cleared in onDetach, so every call on it is
     * null-checked for callbacks that arrive while the fragment is detached.
     */
    private LogoListener listener;

    /**
     * Callbacks to the host around a logo load. onLoadEnd can come more than once for a single
     * load, first from the completion callback and again from onDestroyView, so implementations
     * must tolerate repeats.
     */
    interface LogoListener {

        void onLoadStart();
        void onLoadEnd();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            boolean animate = AppUtils.getPrefBoolean(getActivity(), "ANIMACIONES", true);
            // If animations are allowed, animate the container
            if (animate && container != null) {
                AppUtils.startViewAnimation(getActivity(), container, android.R.anim.fade_in);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to implement LogoListener; any other host throws
        // ClassCastException here as soon as the fragment is attached.
        listener = (LogoListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the fields across configuration changes; listener is still
        // re-bound through onDetach and onAttach, and container is set again by onCreateView.
        setRetainInstance(true);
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
        // The logo load starts whenever arguments exist, even if the logo key is absent and the
        // URL passed on is null.
        if (getArguments() != null) {
            logo = getArguments().getString("logo");
            loadLogo(logo, v.findViewById(R.id.logo_medio));
        }

        // If the medium has recordings
        if (getArguments() != null && getArguments().getBoolean("grabaciones")) {
            Log.i("INFO", "Hay Grabaciones");
            // Add button to open the list of recordings
            Button botonGrabaciones = v.findViewById(R.id.btn_grabados);
            // The label gets a space and a right arrow character after the menu text.
            botonGrabaciones.setText(getString(R.string.menu_escuchar_grabados) + " \u2192");
            botonGrabaciones.setOnClickListener(this);
            AppUtils.applyFontToButton(getContext(), getString(R.string.fuente_negrita),
                    botonGrabaciones);
        }

        return v;
    }

    void loadLogo(String url, final ImageView imageView) {
        // A previous request that is still running is cancelled first, so only one callback at a
        // time can update the image.
        if (logoRequest != null && !logoRequest.isCancelled()) {
            cancelLogoLoad();
        }
        // The start is reported before the request is issued; the matching end comes from the
        // callback below or from onDestroyView.
        if (listener != null) listener.onLoadStart();
        (logoRequest = Ion.with(this).load(url)
                .asBitmap())
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        // Clearing the finished request first means a later loadLogo or
                        // onDestroyView finds nothing to cancel.
                        cancelLogoLoad();
                        if (listener != null) listener.onLoadEnd();
                        if (e != null) {
                            // On failure the placeholder drawable is tinted with the theme's
                            // primary color; without a context the image is left as it is, and any
                            // error while tinting is only logged.
                            if (getContext() != null) {
                                try {
                                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.no_logo);
                                    AppUtils.tintDrawable(drawable, AppUtils.resolveColor(getActivity(), ThemeColor.primario));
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

    /**
     * A second call finds the field null and does nothing.
     */
    void cancelLogoLoad() {
        if (logoRequest != null) {
            logoRequest.cancel();
            logoRequest = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelLogoLoad();
        // The host is told the load ended even when the request was cancelled before completing,
        // so a progress indicator started on onLoadStart does not stay on.
        if (listener != null) listener.onLoadEnd();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // Get clicked view identifier
        int id = view.getId();
        if (id == R.id.btn_grabados) {
            // Open recordings activity
            Intent listRecordsIntent = new Intent(getContext(), ActiGrabaciones.class);

            // Get recordings information
            if (getArguments() != null) {
                // Each extra is copied from the arguments under a different key name; a missing
                // argument becomes a null extra.
                listRecordsIntent.putExtra("idMedio", getArguments().getString("medio", null));
                listRecordsIntent.putExtra("nombreMedio", getArguments().getString("titulo", null));
                listRecordsIntent.putExtra("grabURL", getArguments().getString("grabaciones_url", null));
                listRecordsIntent.putExtra("logoGrande", getArguments().getString("logo", null));
            }

            // The transition override comes after the start so it applies to this launch; passing
            // 0 and 0 turns the animation off when the animations preference is false.
            if (getContext() != null) AppUtils.startActivitySafely(getContext(), listRecordsIntent);

            if (getActivity() != null) {
                // Add animation
                if (AppUtils.getPrefBoolean(getContext(), "ANIMACIONES", true)) {
                    getActivity().overridePendingTransition(R.anim.acti_desde_derecha, R.anim.acti_hacia_izquierda);
                } else {
                    getActivity().overridePendingTransition(0, 0);
                }
            }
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

        // Get clicked item identifier
        if (item.getItemId() == R.id.boton_compartir) {
            // Create intent sending message to share the app
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.compartir_tit));

            // The share text joins three string resources around the app name and ends with the
            // store listing link for this package.
            String texto = getText(R.string.compartir_txt) + " " + getString(R.string.appConfigNombre)
                    + " " + getText(R.string.compartir_txt_1)
                    + " https://play.google.com/store/apps/details?id=com.renvenex.romance";
            sendIntent.putExtra(Intent.EXTRA_TEXT, texto);
            sendIntent.setType("text/plain");

            // The chooser lets the user pick which app receives the plain-text share.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.compartir)));
            return true;
        }
        // Items other than share fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
