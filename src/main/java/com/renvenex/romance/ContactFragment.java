package com.renvenex.romance;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

/**
 * Contact form that posts name, email, place and message to the configured mail URL. The result
 * and any validation error codes are reported to the host through ContactListener.
 */
public class ContactFragment extends Fragment
{
    private ContactListener listener;
    private EditText nombre, correo, lugar, mensaje;
    private Future<String> enviando;
    private String medio;
    private boolean mostrarOpciones = true;

    //============================================================================
    // INTERFAZ CONTACT LISTENER
    //============================================================================
    interface ContactListener
    {
        void onSendStarted();
        void onSendResult(String result);
        /**
         * Codes used in this file: 6 for an empty field, 7 for a name shorter than 2, 8 for an
         * invalid email, 9 for a message shorter than 10, and 17 when the "medio" argument is
         * missing.
         */
        void onValidationError(int code);
    }

    //============================================================================
    // CALLBACKS DE CICLO DE VIDA
    //============================================================================
    @Override public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host context must implement ContactListener. If it does not, this cast throws.
        this.listener = (ContactListener) context;
    }

    @Override public void onDetach()
    {
        super.onDetach();
        // Clearing the listener on detach keeps later network callbacks from reaching a host that
        // is gone.
        this.listener = null;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null)
        {
            Window aWindow = getActivity().getWindow();
            aWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }


    //============================================================================
    // MÉTODOS DE OPCIONES
    //============================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_enviar:
                // CLICK AL BOTON ENVIAR
                submitForm();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //============================================================================
    // INICIO - ANDROIDS METODOS | ON CREAR VISTA
    //============================================================================
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frag_contacto, container, false);

        nombre = rootView.findViewById(R.id.nombre);
        nombre.requestFocus();
        nombre.setHint(getString(R.string.nombre).toUpperCase());

        AppUtils.applyFontToEditText(getContext(), getString(R.string.fuente_fina), nombre); // APLICAR UNA FUENTE AL EDITTEXT

        correo = rootView.findViewById(R.id.correo);
        correo.setHint(getString(R.string.correo_txt).toUpperCase());

        AppUtils.applyFontToEditText(getContext(), getString(R.string.fuente_fina), correo); // APLICAR UNA FUENTE AL EDITTEXT

        lugar = rootView.findViewById(R.id.lugar);
        lugar.setHint(getString(R.string.pais_ciudad).toUpperCase());

        AppUtils.applyFontToEditText(getContext(), getString(R.string.fuente_fina), lugar); // APLICAR UNA FUENTE AL EDITTEXT

        mensaje = rootView.findViewById(R.id.mensaje);
        mensaje.setHint(getString(R.string.mensaje).toUpperCase());

        AppUtils.applyFontToEditText(getContext(), getString(R.string.fuente_fina), mensaje); // APLICAR UNA FUENTE AL EDITTEXT

        // verificar si en el Bundle obtenido se halla la key "medio" que contenga el ID
        // para contactar.
        if(getArguments() == null || getArguments().getString("medio") == null)
        {
            // el valor de medio es nulo
            // cancelar todo, deshabilitar el formulario, ocultar el menu y notificar

            mostrarOpciones = false;
            if(getActivity() != null)
                getActivity().invalidateOptionsMenu();

            setFieldsEnabled(false);

            // ENVIAR EVENTO DE ERROR AL ACTIVITY
            if(listener != null)
                listener.onValidationError(17);
        }
        else
            this.medio = getArguments().getString("medio");
        return rootView;
    }

    /**
     * activa o desactiva el formulario de entrada de datos
     * @param enable activar/desactivar
     */
    private void setFieldsEnabled(boolean enable)
    {
        nombre.setEnabled(enable);
        correo.setEnabled(enable);
        lugar.setEnabled(enable);
        mensaje.setEnabled(enable);
    }

    //show Send button
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        MenuItem sendItem = menu.add(0, R.id.menu_enviar, 0, null);
        sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (getContext() != null)
        {
            Drawable aDraw = ContextCompat.getDrawable(getContext(), R.drawable.ic_enviar);
            if(aDraw != null)
            {
                aDraw.setColorFilter(AppUtils.resolveColor(getContext(), ThemeColor.acent), PorterDuff.Mode.SRC_IN);
                sendItem.setIcon(aDraw);
            }
        }

        //si se llamo al fragmento sin medio ID, no mostrar el boton de enviar.
        if (!mostrarOpciones) {
            for(int i = 0; i < menu.size(); i++) {
                MenuItem currentItem = menu.getItem(i);
                currentItem.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    //============================================================================
    // FIN - ANDROIDS METODOS
    //============================================================================


    //============================================================================
    // VALIDAR ENTRADAS DEL FORMULARIOS
    //============================================================================
    public void submitForm()
    {
        //esconder el teclado
        if (getActivity() != null && getActivity().getCurrentFocus() != null)
        {
            View v = getActivity().getCurrentFocus();
            InputMethodManager ipm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (ipm != null)
                ipm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        //obtener el contenido de los campos cuando se los necesite
        String baseNombre = nombre.getText().toString();
        String baseCorreo = correo.getText().toString();
        String baseLugar = lugar.getText().toString();
        String baseMensaje = mensaje.getText().toString();

        // The empty check runs first, so any blank field reports code 6 before the per-field rules
        // are tried. After that the first failing rule returns, and only one code is reported per
        // submit.
        if (baseNombre.length() > 0 && baseCorreo.length() > 0 && baseLugar.length() > 0 && baseMensaje.length() > 0)
        {
            //validar campo nombre
            if (baseNombre.length() < 2)
            {
                // ENVIAR EVENTO DE ERROR AL ACTIVITY
                if(listener != null)
                    listener.onValidationError(7);
                return;
            }

            //validar email
            if(!AppUtils.matchesKind(baseCorreo, ValidationType.correo))
            {
                // ENVIAR EVENTO DE ERROR AL ACTIVITY
                if(listener != null)
                    listener.onValidationError(8);
                return;
            }

            //validar mensaje
            if(baseMensaje.length() < 10)
            {
                // ENVIAR EVENTO DE ERROR AL ACTIVITY
                if(listener != null)
                    listener.onValidationError(9);
                return;
            }

            // si todo ok... enviar mensaje
            sendMessage(baseNombre, baseCorreo, baseLugar, baseMensaje);
        }
        else
        {
            // ENVIAR EVENTO DE ERROR AL ACTIVITY
            if(listener != null)
                listener.onValidationError(6);
        }
    }

    //============================================================================
    // ENVIAR O CANCELAR MENSAJE
    //============================================================================

    private void sendMessage(String nombre, String correo, String lugar, String mensaje)
    {
        // cancelar mensaje existente previo (si hay) y notificar que se ha comenzado
        // a realizar una peticion
        if (enviando != null && !enviando.isCancelled())
            cancelPending();
        if (listener != null)
            listener.onSendStarted();

        // enviar mensaje nuevo por internet
        (enviando = Ion.with(this).load("POST", getString(R.string.appConfigURLMail))
               .setBodyParameter("tipo", "app-android-sample")
               .setBodyParameter("id", medio.trim())
               .setBodyParameter("name", nombre)
               .setBodyParameter("email", correo)
               .setBodyParameter("country", lugar)
               .setBodyParameter("message", mensaje)
               .asString()).setCallback((e, result) ->
                {
                    // si ocurrio algun error, entonces enviarlo al activity principal y cancelar
                    cancelPending();
                    if (e != null)
                    {
                        // On error, the possibly null result is still passed to the listener, and
                        // the fields are not re-enabled here.
                        if (listener != null)
                            listener.onSendResult(result);
                        e.printStackTrace();
                        return;
                    }

                    setFieldsEnabled(true); // si llego aqui (analizar) esta bueno habilitar el formulario de entrada

                    // si todo ok
                    if (result.trim().equals("OK"))
                    {
                        this.nombre.setText(""); // borrar el texto en pantalla
                        this.nombre.requestFocus();

                        this.correo.setText("");
                        this.lugar.setText("");
                        this.mensaje.setText("");
                    }

                    // y tambien enviar el resultado al activity
                    if (listener != null)
                        listener.onSendResult(result);
                });
    }

    void cancelPending() {
        if (enviando != null) {
            enviando.cancel();
            enviando = null;
        }
    }
}
