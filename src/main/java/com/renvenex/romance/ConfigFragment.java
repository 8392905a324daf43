package com.renvenex.romance;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

/**
 * Settings screen for the media player. Each row container toggles its switch, and every switch
 * change is written to preferences, so tapping the row and tapping the switch take the same path.
 */
public class ConfigFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        View.OnLongClickListener
{
    private SwitchCompat switchAutoplay, switchAuricular, switchNotiPush, switchAnim;
    private TextView autostopLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frag_config, container, false);

        //animar contenedor
        if (getActivity() != null && AppUtils.getPrefBoolean(getActivity(), "ANIMACIONES", true))
        {
            final LinearLayout contenedor = rootView.findViewById(R.id.contenedor_pr_conf);
            if (contenedor != null)
                AppUtils.startViewAnimation(getActivity(), contenedor, R.anim.slide_to_left);
        }

        //<editor-fold desc="CONFIG - AUTOPLAY">
        LinearLayout ll_autoplay = rootView.findViewById(R.id.contenedor_config_autoplay);
        ll_autoplay.setOnClickListener(this);

        switchAutoplay = rootView.findViewById(R.id.switch_config_autoplay);
        switchAutoplay.setOnCheckedChangeListener(this);
        // A missing preference reads as true, so every switch starts on until the user turns it
        // off. The state is only pushed when it differs, so setChecked runs just when needed, and
        // it fires onCheckedChanged because the listener is attached first.
        if (AppUtils.getPrefBoolean(getActivity(), "AUTOPLAY", true) && !switchAutoplay.isChecked())
            switchAutoplay.setChecked(true);
        //</editor-fold>

        //<editor-fold desc="CONFIG - DETENER AL USAR AURICULAR">
        LinearLayout ll_auricular = rootView.findViewById(R.id.contenedor_config_auricular);
        ll_auricular.setOnClickListener(this);

        //estado del switch basado en las preferencias
        switchAuricular = rootView.findViewById(R.id.switch_config_auricular);
        switchAuricular.setOnCheckedChangeListener(this);
        if (AppUtils.getPrefBoolean(getActivity(), "DETENER_AURICULAR", true) && !switchAuricular.isChecked())
            switchAuricular.setChecked(true);
        //</editor-fold>

        //<editor-fold desc="CONFIG - AUTO STOP">
        LinearLayout ll_autostop = rootView.findViewById(R.id.contenedor_config_autostop);
        ll_autostop.setOnClickListener(this);
        ll_autostop.setOnLongClickListener(this);

        autostopLabel = rootView.findViewById(R.id.descripcion_config_autostop);
        //obtener el valor de AUTO STOP de las preferencias y mostrarlo. si no hay, entonces mostrar NUNCA
        setAutostopText(AppUtils.getPrefLong(getActivity(), "AUTOSTOP", 0), false);
        //</editor-fold>

        //<editor-fold desc="CONFIG - MOSTRAR NOTIFICACIONES">
        LinearLayout ll_notiPush = rootView.findViewById(R.id.contenedor_config_notiPush);
        ll_notiPush.setOnClickListener(this);

        switchNotiPush = rootView.findViewById(R.id.switch_config_notiPush);
        switchNotiPush.setOnCheckedChangeListener(this);
        if (AppUtils.getPrefBoolean(getActivity(), "NOTIFICACIONES_PUSH", true) && !switchNotiPush.isChecked())
            switchNotiPush.setChecked(true);
        //</editor-fold>

        //<editor-fold desc="CONFIG - MOSTRAR ANIMACIONES">
        LinearLayout ll_anim = rootView.findViewById(R.id.contenedor_config_anim);
        ll_anim.setOnClickListener(this);

        switchAnim = rootView.findViewById(R.id.switch_config_anim);
        switchAnim.setOnCheckedChangeListener(this);
        if (AppUtils.getPrefBoolean(getActivity(), "ANIMACIONES", true) && !switchAnim.isChecked())
            switchAnim.setChecked(true);
        //</editor-fold>

        // Aplicando fuentes
        //<editor-fold desc="APLICAR FUENTES">

        // APLICAR FUENTE FINA A TEXTVIEW -> CONFIG 1
        TextView cab1 = rootView.findViewById(R.id.cab_config_1);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), cab1);

        // APLICAR FUENTE FINA A TEXTVIEW -> AUTOPLAY
        TextView tituloAutoplay = rootView.findViewById(R.id.titulo_config_autoplay);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), tituloAutoplay);

        // APLICAR FUENTE FINA A TEXTVIEW -> AURICULAR
        TextView tituloAuricular = rootView.findViewById(R.id.titulo_config_auricular);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), tituloAuricular);

        // APLICAR FUENTE FINA A TEXTVIEW -> AUTOSTOP
        TextView tituloAutostop = rootView.findViewById(R.id.titulo_config_autostop);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), tituloAutostop);

        // APLICAR FUENTE FINA A TEXTVIEW -> AUTOSTOP DESCRIPCION
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), autostopLabel);

        // APLICAR FUENTE FINA A TEXTVIEW -> CONFIG 2
        TextView cab2 = rootView.findViewById(R.id.cab_config_2);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), cab2);

        // APLICAR FUENTE FINA A TEXTVIEW -> mostrar notis PUSH
        TextView tituloNotiPush = rootView.findViewById(R.id.titulo_config_notiPush);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), tituloNotiPush);

        // APLICAR FUENTE FINA A TEXTVIEW -> ANIMACIONES
        TextView tituloAnim = rootView.findViewById(R.id.titulo_config_anim);
        AppUtils.applyFontToTextView(getContext(), getString(R.string.fuente_fina), tituloAnim);

        //</editor-fold> | APLICAR FUENTES

        return rootView;
    }

    /**
     * A preference is written only when the switch state and the stored value disagree. With the
     * default true, a first switch to on writes nothing, and the key stays absent until the user
     * turns it off.
     */
    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(getActivity() != null)
        {
            switch(buttonView.getId())
            {
                case R.id.switch_config_autoplay:
                    // Aqui se comprueba si existe una preferencia con AUTOPLAY = true. si no existe
                    // esta preferencia, entonces se crea.
                    // si en algun momento el Autoplay cambia su estado de ON(true) a OFF(false)
                    // entonces tambien se guarda su estado en las preferencias

                    if(isChecked && !AppUtils.getPrefBoolean(getActivity(), "AUTOPLAY", true))
                        AppUtils.putBooleanPref(getActivity(), "AUTOPLAY", true);
                    else if(!isChecked && AppUtils.getPrefBoolean(getActivity(), "AUTOPLAY", true))
                        AppUtils.putBooleanPref(getActivity(), "AUTOPLAY", false);
                    break;

                case R.id.switch_config_auricular:
                    // Aqui se comprueba si existe una preferencia con DETENER_AURICULAR = true. si no existe
                    // esta preferencia, entonces se crea.
                    // si en algun momento el Detener en auriculares cambia su estado de ON(true) a OFF(false)
                    // entonces tambien se guarda su estado en las preferencias

                    if(isChecked && !AppUtils.getPrefBoolean(getActivity(), "DETENER_AURICULAR", true))
                        AppUtils.putBooleanPref(getActivity(), "DETENER_AURICULAR", true);
                    else if(!isChecked && AppUtils.getPrefBoolean(getActivity(), "DETENER_AURICULAR", true))
                        AppUtils.putBooleanPref(getActivity(), "DETENER_AURICULAR", false);
                    break;

                case R.id.switch_config_notiPush:
                    // Aqui se comprueba si existe una preferencia con NOTIFICACIONES_PUSH = true. si no existe
                    // esta preferencia, entonces se crea.
                    // si en algun momento el mostrar notificaciones push de la APP cambia su
                    // estado de ON(true) a OFF(false) entonces tambien se guarda su estado en las preferencias

                    if(isChecked && !AppUtils.getPrefBoolean(getActivity(), "NOTIFICACIONES_PUSH", true))
                        AppUtils.putBooleanPref(getActivity(), "NOTIFICACIONES_PUSH", true);
                    else if(!isChecked && AppUtils.getPrefBoolean(getActivity(), "NOTIFICACIONES_PUSH", true))
                        AppUtils.putBooleanPref(getActivity(), "NOTIFICACIONES_PUSH", false);
                    break;

                case R.id.switch_config_anim:
                    // Aqui se comprueba si existe una preferencia con ANIMACIONES = true. si no existe
                    // esta preferencia, entonces se crea.
                    // si en algun momento la animacion de la APP cambia su estado de ON(true) a OFF(false)
                    // entonces tambien se guarda su estado en las preferencias

                    if(isChecked && !AppUtils.getPrefBoolean(getActivity(), "ANIMACIONES", true))
                        AppUtils.putBooleanPref(getActivity(), "ANIMACIONES", true);
                    else if(!isChecked && AppUtils.getPrefBoolean(getActivity(), "ANIMACIONES", true))
                        AppUtils.putBooleanPref(getActivity(), "ANIMACIONES", false);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // switch para controlar los eventos individuales de cada opcion del Menu
        switch (v.getId())
        {
            // Tapping the row flips the switch, which in turn fires onCheckedChanged and saves the
            // preference.
            case R.id.contenedor_config_autoplay:
                if (switchAutoplay.isChecked())
                    switchAutoplay.setChecked(false);
                else
                    switchAutoplay.setChecked(true);
                break;

            case R.id.contenedor_config_auricular:
                if (switchAuricular.isChecked())
                    switchAuricular.setChecked(false);
                else
                    switchAuricular.setChecked(true);
                break;

            case R.id.contenedor_config_anim:
                if (switchAnim.isChecked())
                    switchAnim.setChecked(false);
                else
                    switchAnim.setChecked(true);
                break;

            case R.id.contenedor_config_notiPush:
                if (switchNotiPush.isChecked())
                    switchNotiPush.setChecked(false);
                else
                    switchNotiPush.setChecked(true);
                break;

            // A short tap steps the auto stop timer to its next value, and a long press resets it
            // to zero.
            case R.id.contenedor_config_autostop:
                applyAutostop();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the row does not also receive the click.
        if (v.getId() == R.id.contenedor_config_autostop){
            sendAutostopIntent(true);
            return true;
        }
        return false;
    }

    /**
     * aplica el temporizador para el AUTOSTOP
     */
    void applyAutostop() {
        sendAutostopIntent(false);
    }

    /**
     * enviar el temporizador config al servicio
     */
    void sendAutostopIntent(boolean reset)
    {
        long temporizador;

        // Each tap steps through a cycle of 0 → 5 → 10 → 15 → 20 → 30 → 60 min → 0, so 5 min at
        // 300000 ms becomes 10 min at 600000 ms. Any stored value of 20 min or more that is not
        // exactly 20 or 30 min wraps to 0, and 60 min does so too. Values under 20 min that are
        // not multiples of 5 just gain 5 min.
        if (!reset)
        {
            long periodo_ms = 0;
            if (getActivity() != null) // en este caso, se obtendra el valor del ultimo autostop configurado
                periodo_ms = AppUtils.getPrefLong(getActivity(), "AUTOSTOP", 0);

            // All the products here fit in int, since 60*60*1000 = 3600000, and are then widened
            // to long.
            if (periodo_ms < 20*60*1000) //menor que 20min
                temporizador = periodo_ms + 5 * 60 * 1000;
            else if (periodo_ms == 20*60*1000)
                temporizador = 30 * 60 * 1000;
            else if (periodo_ms == 30*60*1000)
                temporizador = 60 * 60 * 1000;
            else
                temporizador = 0;
        }
        else
            temporizador = 0;

        // enviar el temporizador al servicio
        Intent autostopIntent = new Intent(getActivity(), MediaService.class);
        autostopIntent.setAction("com.renvenex.romance.accionAutoStop");
        autostopIntent.putExtra("com.renvenex.romance.temporizador", temporizador);
        if (getActivity() != null)
        {
            getActivity().startService(autostopIntent);

            // ademas guarde el periodo configurado en las preferencias para que no se pierda
            // esto debera ejecutarse solo si existe getActivity(), por eso lo coloco dentro del if anterior.
            AppUtils.putLongPref(getActivity(), "AUTOSTOP", temporizador);
        }

        // y tambien cambiar el label del tiempo restante.
        showAutostopText(temporizador);
    }

    /**
     * cambiar el label con descrpcion de autostop
     * @param periodo_ms el periodo a mostrar en milisegundos
     */
    void showAutostopText(long periodo_ms) {
        setAutostopText(periodo_ms, true);
    }

    /**
     * cambiar el label con descrpcion de autostop y hace animación si está disponible
     * @param periodo_ms el periodo a mostrar en milisegundos
     * @param anim determina si se debe o no aplicar la animación (si es que esta está disponible)
     */
    void setAutostopText(long periodo_ms, boolean anim) {
        String txt;

        // A value of 0 means never. Negative values also fall through to the "never" text, because
        // they are below 3600000 and not in the seconds branch. Integer division truncates, so
        // 90000 ms shows as 1 min and 5400000 ms shows as 1 hour.
        if(periodo_ms < 60000 && periodo_ms != 0) //menor que 1min
        {
            int segundos = (int) (periodo_ms / 1000);
            txt = getString(R.string.despues_de_txt) + " " + segundos + " " + getString(R.string.tiempo_seg);
        }
        else if(periodo_ms >= 60000 && periodo_ms < 3600000) //entre 1min y menos de 1hora
        {
            int minutos = (int) (periodo_ms / 1000 / 60);
            txt = getString(R.string.despues_de_txt) + " " + minutos + " " + getString(R.string.tiempo_min);
        }
        else  //nunca, o una hora o mas
        {
            if(periodo_ms < 3600000)
                txt = getString(R.string.nunca_txt);
            else
            {
                int horas = (int) (periodo_ms / 1000 / 60 / 60);
                txt = getString(R.string.despues_de_txt) + " " + horas + " " + getString(R.string.tiempo_hora);
            }
        }

        // The text is swapped after the 110 ms fade out ends, then a 240 ms fade in runs. When
        // animations are off, anim is false, or loading fails, the text is set at once.
        if (getActivity() != null && AppUtils.getPrefBoolean(getActivity(), "ANIMACIONES", true) && anim)
        {
            try {
                Animation OUT = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                OUT.setDuration(110);
                autostopLabel.startAnimation(OUT);
                OUT.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // txt is effectively final, so the listener can capture it.
                        autostopLabel.setText(txt);

                        // The callback runs after the fade has finished, when the fragment may be
                        // detached already, so the label's own context loads the fade in.
                        Animation IN = AnimationUtils.loadAnimation(autostopLabel.getContext(), android.R.anim.fade_in);
                        IN.setDuration(240);
                        autostopLabel.startAnimation(IN);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                autostopLabel.setText(txt);
            }
        } else
            autostopLabel.setText(txt);
    }

}
