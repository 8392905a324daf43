package com.renvenex.romance;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Mantiene métodos generales y reutilizables en las actividades de la App.
 */
public class AppUtils {

    static String pendingRecordingUrl;
    static String pendingMediaId;
    static String pendingImageUrl;
    static String pendingMediaName;

    static NowPlaying nowPlaying;

    private static SharedPreferences prefs;
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    static String defaultText = "/:";

    static String getStringPref(final Context context, final String key, final String defValue) {
        prefs = context.getSharedPreferences("com.renvenex.romance.INFO", Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    /**
     * Obtiene el texto descriptivo correspondiente a una constante global la cual indica un c&oacute;digo de error o un tipo de aviso.
     * @param context El contexto actual.
     * @param code Constante global que indica el tipo de error o aviso.
     * @return Un texto que describe el error o aviso correspondiente a la
     *         contante especificada, o un texto gen&eacute;rico en otro caso.
     */
    static String getErrorMessage(final Context context, final int code) {
        switch (code) {
            case 1:
                return context.getString(R.string.error_carga_contenido);
            case 2:
                return context.getString(R.string.error_conexion);
            case 3:
                return context.getString(R.string.error_red_no_disponible);
            case 4:
                return context.getString(R.string.error_verificar_conexion);
            // JSON
            case 5:
                return context.getString(R.string.error_json_txt);
            case 6:
                return context.getString(R.string.error_m1);
            case 7:
                return context.getString(R.string.error_m2);
            case 8:
                return context.getString(R.string.error_m3);
            case 9:
                return context.getString(R.string.error_m4);
            case 10:
                return context.getString(R.string.error_carga_contenido) + ". " + context.getString(R.string.error_verificar_conexion);
            case 11:
                return context.getString(R.string.error_red_no_disponible) + " " + context.getString(R.string.error_verificar_conexion);
            case 12:
                return context.getString(R.string.mensaje_noenviado)  + " " + context.getString(R.string.error_verificar_conexion);
            case 13:
                return context.getString(R.string.enviando_mensaje);
            case 14:
                return context.getString(R.string.mensaje_enviado);
            case 15:
                return context.getString(R.string.mensaje_noenviado);
            case 16:
                return context.getString(R.string.licencia_txt);
            case 17:
                return "ERROR_VALOR_MEDIO";
            case 18:
                return "ERROR_URL";
            case 19:
                return "ERROR_FORMATO_JSON";
            case 20:
                return context.getString(R.string.error);
            case 21:
                return context.getString(R.string.politica_txt);
            default:
                return defaultText;
        }
    }

    static String getBundleString(final Bundle extras, final String key, final String defaultValue) {
        return (extras != null && extras.get(key) != null) ? extras.getString(key) : defaultValue;
    }

    private static String sha256Hex(final String message) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] hash = md.digest(message.getBytes("UTF-8"));

            final StringBuilder hexString = new StringBuilder();
            for (byte aHash : hash) {
                final String hex = Integer.toHexString(0xff & aHash);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();

        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Confirma si un valor especificado es de un tipo indicado. E.g. un CORREO.
     * @param value El valor con el cual se desea realizar la comparaci&oacute;n.
     * @param type El tipo al cual se quiere verificar la conformidad del valor especificado.
     * @return <em>True (verdadero)</em> si el valor especificado es del tipo indicado, <em>false (falso)</em> en otro caso.
     */
    static boolean matchesKind(final String value, final ValidationType type) {
        final Pattern pattern;
        switch (type) {
            case correo:
                pattern = Patterns.EMAIL_ADDRESS;
                break;
            case tel:
                pattern = Patterns.PHONE;
                break;
            default:
                pattern = Patterns.WEB_URL;
                break;
        }

        return (pattern.matcher(value)).matches();
    }

    /**
     * Indica si est&aacute; activo o no el modo ahorro de energ&iacute;a del dispositivo.
     * Notar que este indicador est&aacute; presente a partir de Android 5.0 'Lollipop' (API 21),
     * de tal forma que la funci&oacute;n retornar&aacute; 'false' (falso) en dispositivos con
     * versiones anteriores.
     * @param context El contexto actual.
     * @return 'True' (verdadero) si el modo de ahorro de energ&iacute;a est&aacute; activo, 'false' (falso) en otro caso.
     */
    static boolean isPowerSaveOn(final Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm != null && pm.isPowerSaveMode();
    }

    /**
     * Inicia una animaci&oacute;n sobre una vista (view).
     * @param context Contexto actual.
     * @param view La vista sobre la cual se aplicar&aacute; la animaci&oacute;n.
     * @param animationResId El ID del recurso que contiene la animaci&oacute;n a aplicar.
     */
    static void startViewAnimation(final Context context, final View view, final int animationResId) {
        try {
            view.startAnimation(AnimationUtils.loadAnimation(context, animationResId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Genera un token a partir del hash SHA-256 de (timestamp * 2 + 50000), seguido de '&exp=' y el timestamp en segundos.
     * @return Tolken generado.
     */
    static String generateToken() {
        final Long cuarentaYSeis = System.currentTimeMillis() / 1000,
                ciento_veinte = cuarentaYSeis * 2,
                cincuentaMilCuarentaYSeis= ciento_veinte + 50000;

        // A string to be hashed.
        final String original = String.valueOf(cincuentaMilCuarentaYSeis);
        final String hased = AppUtils.sha256Hex(original);

        final String tol = hased.replace("&", "_").replace("+", "_").replace("/", "_");
        final String tolken = tol + "&exp=" + cuarentaYSeis.toString();

        return tolken;
    }

    /**
     * Aplica una fuente tipogr&aacute;fica a una opci&oacute;n del men&uacute;.
     * @param context Contexto actual.
     * @param fontName Nombre del archivo con extensi&oacute;n (e.g. .ttf) correspondiente a la fuente tipogr&aacute;fica.
     * @param text Texto de la opci&oacute;n.
     * @return La representaci&oacute;n del texto con la fuente (font) especificada.
     */
    static CharSequence createFontSpan(final Context context, final String fontName, final String text) {
        final Typeface typeface = AppUtils.loadTypeface(context, fontName);
        SpannableString mNewTitle = new SpannableString(text);
        mNewTitle.setSpan(new FontSpan("", typeface), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
        return mNewTitle;
    }

    /**
     * Aplica una fuente tipogr&aacute;fica a un men&uacute;.
     * @param context Contexto actual.
     * @param fontName Nombre del archivo con extensi&oacute;n (e.g. .ttf) correspondiente a la fuente tipogr&aacute;fica.
     * @param menu El men&uacute;.
     */
    static void applyFontToMenu(final Context context, final String fontName, final Menu menu) {
        final Typeface typeface = AppUtils.loadTypeface(context, fontName);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    AppUtils.applyFontToMenuItem(typeface, subMenuItem);
                }
            }
            AppUtils.applyFontToMenuItem(typeface, menuItem);
        }
    }

    /**
     * Aplica una fuente tipogr&aacute;fica a un bot&oacute;n.
     * @param context Contexto actual.
     * @param fontName Nombre del archivo con extensi&oacute;n (e.g. .ttf) correspondiente a la fuente tipogr&aacute;fica.
     * @param button El bot&oacute;n.
     */
    static void applyFontToButton(final Context context, final String fontName, final Button button) {
        final Typeface typeface = loadTypeface(context, fontName);
        if (typeface != null) {
            try {
                button.setTypeface(typeface);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Aplica una fuente tipogr&aacute;fica al texto de un &iacute;tem (item).
     * @param context Contexto actual.
     * @param fontName Nombre del archivo con extensi&oacute;n (e.g. .ttf) correspondiente a la fuente tipogr&aacute;fica.
     * @param editText El cuadro de texto.
     */
    static void applyFontToEditText(final Context context, final String fontName, final EditText editText) {
        final Typeface typeface = loadTypeface(context, fontName);
        if (typeface != null) {
            try {
                editText.setTypeface(typeface);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Aplica una fuente tipogr&aacute;fica al texto de un &iacute;tem (item).
     * @param context Contexto actual.
     * @param fontName Nombre del archivo con extensi&oacute;n (e.g. .ttf) correspondiente a la fuente tipogr&aacute;fica.
     * @param textView La vista de texto.
     */
    static void applyFontToTextView(final Context context, final String fontName, final TextView textView) {
        final Typeface typeface = loadTypeface(context, fontName);
        if (typeface != null) {
            try {
                textView.setTypeface(typeface);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    static void applyFontToMenuItem(final Typeface typeface, final MenuItem menuItem) {
        final SpannableString mNewTitle = new SpannableString(menuItem.getTitle());
        mNewTitle.setSpan(new FontSpan("", typeface), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
        menuItem.setTitle(mNewTitle);
    }

    /**
     * Tino al drawable.
     * @param drawable Objeto Drawable.
     * @param colorFilter Color a aplicar al drawable.
     */
    static void tintDrawable(final Drawable drawable, final int colorFilter) {
        applyTint(drawable, colorFilter, 0);
    }

    private static void applyTint(final Drawable drawable, final int colorFilter, final int alpha) {
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
            if (alpha > 0)
                drawable.setAlpha(alpha);
        }
    }

    /**
     * Tino al fondo de la vsta.
     * @param view Vista.
     * @param colorFilter Color a aplicar al fondo de la vista.
     */
    static void tintBackground(final View view, final int colorFilter) {
        Drawable bg = view.getBackground();
        applyTint(bg, colorFilter, 0);
    }

    /**
     * Aplica un color a la barra de estado en versiones a partir de Android Lollipop (API 21).
     * En versiones a partir de Marshmallow (API 23) se aplica el color primario del tema.
     * @param context Contexto actual.
     * @param window Ventana.
     * @param colorIcon Color a utilizar en la barra de estado para versiones anteriores a Marshmallow (API 23).
     */
    static void applyStatusBarColor(final Context context, final Window window, final ThemeColor colorIcon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                window.setStatusBarColor(resolveColor(context, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? ThemeColor.primary : colorIcon));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void putLongPref(final Context context, final String key, final long value) {
        prefs = context.getSharedPreferences("com.renvenex.romance.INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    static void putStringPref(final Context context, final String key, final String value) {
        prefs = context.getSharedPreferences("com.renvenex.romance.INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    static void putBooleanPref(final Context context, final String key, final boolean value) {
        prefs = context.getSharedPreferences("com.renvenex.romance.INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Determina si el tema activo es oscuro u otro m&aacute;s claro.
     * @param context Contexto actual.
     * @return true si el tema es oscuro, false en otro caso.
     */
    static boolean isDarkTheme(final Context context) {
        final CharSequence themeName = getThemeName(context);
        return context != null && themeName != null && (themeName.equals("oscuro") || themeName.equals("cool") || themeName.equals("pro"));
    }

    /**
     * Formatea una cadena de texto de fecha de acuerdo con el formato guardado en las preferencias de la App.
     * @param dateStr Cadena de texto la cual contiene la fecha a formatear.
     * @return Cadena de texto formateada, o la cadena tal cual en caso de error.
     */
    static String formatDate(final Context context, final String dateStr) {
        if (dateStr == null)
            return "";

        try {
            String newFormat = AppUtils.getStringPref(context, "FORMATO_FECHA_HORA", "EEEE, dd/MM/yyyy");
            SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.ENGLISH);
            Date date = format.parse(dateStr.toUpperCase());
            format = new SimpleDateFormat(newFormat, Locale.getDefault());
            return format.format(date);
        } catch (Exception ex) {
           return dateStr;
        }
    }

    private static Typeface loadTypeface(final Context context, final String fontName) {
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(fontName)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), fontName);
                    typefaceCache.put(fontName, t);
                } catch (Exception e) {
                    return null;
                }
            }
            return typefaceCache.get(fontName);
        }
    }

    /**
     * Inicia una actividad de manera segura evitando posibles excepciones en caso de que no exista
     * en el dispositivo una actividad capaz de gestionar la solicitud (e.g. ACTION_VIEW para una direcci&oacute;n de e-mail).
     * Muestra un mensaje Toast en caso de error.
     * @param context Contexto actual.
     * @param intent Objeto Intent utilizado para la invocaci&oacute;n de la actividad deseada.
     * @return 'True' (verdadero) si la actividad se inicia exitosamente, 'false'(falso) en otro caso.
     */
    static boolean startActivitySafely(final Context context, final Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Inicia la reproducci&oacute;n del medio (audio o video)
     */
    static void startMediaService(final Context context, final String streamUrl, final String title, final String subtitle, final String imageUrl, final Boolean isLiveBroadcast, final Boolean playWhenReady) {
        final Intent playIntent = new Intent(context, MediaService.class);
        playIntent.setAction(playWhenReady ? "com.renvenex.romance.accionPlay" : "com.renvenex.romance.accionPreparar");

        if (streamUrl != null)
            playIntent.putExtra("com.renvenex.romance.streamURL", streamUrl);
        if (title != null)
            playIntent.putExtra("com.renvenex.romance.titulo", title);
        if (subtitle != null)
            playIntent.putExtra("com.renvenex.romance.subtitulo", subtitle);
        if (imageUrl != null)
            playIntent.putExtra("com.renvenex.romance.imagenURL", imageUrl);
        playIntent.putExtra("com.renvenex.romance.enVivo", isLiveBroadcast);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(playIntent);
        else
            context.startService(playIntent);
    }

    /**
     * Proporciona la traducción del texto indicado para las opciones del menu principal de la app.
     * @param text El texto de una opción del menu.
     * @return El texto de la opción del menú traducido de acuerdo con el locale del sistema.
     */
    static String translateMenuTitle(final Context context, final String text) {
        switch (text.trim().toLowerCase()) {
            case "noticias":
                return context.getString(R.string.menu_noticias);
            case "novedades":
                return context.getString(R.string.menu_novedades);
            case "programaci\u00f3n":
            case "programaci&oacute;n":
            case "programacion":
                return context.getString(R.string.menu_programacion);
            case "programas":
                return context.getString(R.string.menu_programas);
            case "fotos":
                return context.getString(R.string.menu_fotos);
            case "galer\u00eda":
            case "galer&iacute;a":
            case "galeria":
                return context.getString(R.string.menu_galeria);
            case "eventos":
                return context.getString(R.string.menu_eventos);
            case "videos":
            case "v\u00eddeos":
            case "v&iacute;deos":
                return context.getString(R.string.menu_videos);
            default:
                return text;
        }
    }

    /**
     * Abre la página de la aplicación en el Google Play Store para calificarla.
     */
    static void openStorePage(final Context context) {
        final String packageName = "com.renvenex.romance";
        if (!AppUtils.startActivitySafely(context,new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            if (!AppUtils.startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))) {
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resuelve el color a aplicar de acuerdo con el color y el tema especificados.
     * @param themeColor Nombre del color tal como está declarado en el XML (e.g. 'primary').
     * @return El color resuelto de acuerdo al nombre especificado y al color del tema actual.
     */
    static int resolveColor(final Context context, final ThemeColor themeColor) {
        int colorId = android.R.color.holo_red_dark;
        TypedValue typedValue = new TypedValue();
        boolean dark = AppUtils.getPrefBoolean(context, "TEMA", isDarkTheme(context));

        if (dark)
            colorId = android.R.color.holo_red_light;

        try {
            if (themeColor == ThemeColor.primaryDark)
                colorId = R.attr.colorPrimaryDark;
            if (themeColor == ThemeColor.primary)
                colorId = R.attr.colorPrimary;
            if (themeColor == ThemeColor.acent)
                colorId = R.attr.colorAccent;
            if (themeColor == ThemeColor.ventana)
                colorId = R.attr.colorVentana;

            if (themeColor == ThemeColor.primario)
                colorId = android.R.attr.textColorPrimary;
            if (themeColor == ThemeColor.primarioInv)
                colorId = android.R.attr.textColorPrimaryInverse;
            if (themeColor == ThemeColor.secundario)
                colorId = android.R.attr.textColorSecondary;
            if (themeColor == ThemeColor.secundarioInv)
                colorId = android.R.attr.textColorSecondaryInverse;
            if (themeColor == ThemeColor.terciario)
                colorId = android.R.attr.textColorTertiary;
            if (themeColor == ThemeColor.terciarioInv)
                colorId = android.R.attr.textColorTertiaryInverse;

            if (themeColor == ThemeColor.fondoSecundario)
                colorId = R.attr.colorFondoSecundario;
            if (themeColor == ThemeColor.fondoTerciario)
                colorId = R.attr.colorFondoTerciario;
            if (themeColor == ThemeColor.fondoRepro)
                colorId = R.attr.colorFondoRepro;

            if (themeColor == ThemeColor.grisMedio)
                return ContextCompat.getColor(context, android.R.color.tertiary_text_light);

            // Si el color solicitado hace parte del tema actual, entonces devuelve ese color.
            if (themeColor == ThemeColor.primaryDark || themeColor == ThemeColor.primary || themeColor == ThemeColor.acent || themeColor == ThemeColor.ventana ||
                    themeColor == ThemeColor.primario || themeColor == ThemeColor.primarioInv || themeColor == ThemeColor.secundario || themeColor == ThemeColor.secundarioInv
                    || themeColor == ThemeColor.terciario || themeColor == ThemeColor.terciarioInv || themeColor == ThemeColor.fondoSecundario || themeColor == ThemeColor.fondoTerciario
                    || themeColor == ThemeColor.fondoRepro) {
                // Obtiene la referencia al atributo apuntando al color.
                context.getTheme().resolveAttribute(colorId, typedValue, true);
                return ContextCompat.getColor(context, typedValue.resourceId);
            }

            return ContextCompat.getColor(context, colorId);

        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
            return colorId; // devuelve el identificador establecido hasta el momento.
        }
    }

    /**
     * Obtiene el nombre del tema actual.
     * @param context Contexto actual.
     * @return El nombre del tema actual.
     */
    static CharSequence getThemeName(final Context context) {
        final TypedValue typedValue = new TypedValue();
        try {
            context.getTheme().resolveAttribute(R.attr.nombre_tema, typedValue, true);
            return typedValue.string;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Obtiene un valor booleano de las preferencias de la aplicaci&oacute;n a partir de la clave especificada.
     * @param context Contexto actual.
     * @param key Clave de b&uacute;squeda.
     * @param defValue Valor a devolver en caso no hacer casa la clave.
     * @return Un valor booleano de las preferencias de la aplicaci&oacute;n a partir de la clave especificada.
     * Si la clave buscada no hace parte de las preferencias, se devolver&aacute; el valor indicado por
     * defecto.
     */
    static Boolean getPrefBoolean(final Context context, final String key, final boolean defValue) {
        prefs = context.getSharedPreferences("com.renvenex.romance.INFO", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }



    /**
     * Obtiene un valor entero largo de las preferencias de la aplicaci&oacute;n a partir de la clave especificada.
     * @param key Clave de b&uacute;squeda.
     * @param defValue Valor a devolver en caso no hacer casa la clave.
     * @return Un valor entero largo de las preferencias de la aplicaci&oacute;n a partir de la clave especificada.
     * Si la clave buscada no hace parte de las preferencias, se devolver&aacute; el valor indicado por
     * defecto.
     */
    static Long getPrefLong(final Context context, final String key, final long defValue) {
        prefs = context.getSharedPreferences("com.renvenex.romance.INFO", Context.MODE_PRIVATE);
        return prefs.getLong(key, defValue);
    }
}
