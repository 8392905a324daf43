/*
 * Runs the main screen for one media outlet: it reads the outlet's details from the launching
 * intent's extras, builds a navigation drawer from whichever optional sections are present, and
 * swaps a fragment into a container as items are picked. It also hosts a player bar bound to
 * MediaService. The fields filled by setupFromIntent are shared state, read later by show, onClick
 * and the service connection. Setup order matters: the toolbar is built before the drawer toggle
 * that uses it, and the menu exists before the first call to show. The service is bound in onStart
 * and unbound in onStop, and PlaybackCallbacks routes its events to showPlayerState. The fragment
 * listener callbacks drive the progress overlay and alert dialogs.
 */
package com.renvenex.romance;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * onClick handles every button and container registered with this, telling them apart by view id.
 * The listener interfaces let HomeFragment, ContactFragment and WebPageFragment report loading,
 * validation and sending events back to this activity.
 */
public class ActiPrincipal extends AppCompatActivity
        implements View.OnClickListener, HomeFragment.LogoListener, ContactFragment.ContactListener, WebPageFragment.WebPageListener {

    // ── Declaraciones ─────────────────────────────────────────
    private String title;
    /**
     * Created in setupFromIntent, then used to bind in onStart and to stop the service in
     * onDestroy; onStart skips binding while it is still null.
     */
    private Intent serviceIntent;
    /**
     * Stays 0 until an item is chosen. It is saved under "ID_ITEM_MENU", lets a tap on the item
     * already shown skip re-creating its fragment, and decides the toolbar title in show.
     */
    private int selectedMenuItemId;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private RelativeLayout progressContainer;
    private ProgressBar progressBar;
    private TextView centerText;
    private Menu navMenu;
    /**
     * Set by show when a new fragment is built, or restored from saved state. Choices that open
     * another activity leave it unchanged, so show commits the existing fragment again.
     */
    private Fragment currentFragment = null;
    /**
     * Resolved once from the theme and reused to tint the progress wheel, the player buttons and
     * the pressed and default states of navColors.
     */
    private int accentColor;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * Each string is null when its extra is absent. Most optional features check that null before
     * use, and some also check that the value is a URL.
     */
    private String streamUrl, mediaId, description, logoUrl, address, phone, email, website;
    private String iframeLabel, iframeUrl;
    private String iframe2Label, iframe2Url;
    private String iframe3Label, iframe3Url;
    private String iframe4Label, iframe4Url;
    private String recordingsUrl;
    private String facebookUrl, twitterUrl, instagramUrl;
    private String whatsappNumber;
    /**
     * Both are false when there are no extras. hasVideo shows the video button; hasRecordings
     * gates the recordings menu entry.
     */
    private boolean hasVideo, hasRecordings;
    private ImageButton playPauseButton;
    private TextView subtitleView;
    /**
     * A checked item takes the primary color, and pressed or idle items take the accent.
     * setupSocialButtons reuses the default (accent) color for its icons.
     */
    private ColorStateList navColors;

    // ── Service binding ─────────────────────────────────────────
    private boolean serviceBound = false;
    /**
     * Set only on a fresh creation and cleared in onStop. Autoplay therefore fires only if the
     * service connects before the first stop.
     */
    private boolean autoPlayPending = false;
    /**
     * One listener instance is handed to the service on every connection, so rebinding after
     * onStart does not create extra callback objects.
     */
    private final PlaybackListener playbackListener = new PlaybackCallbacks();
    /**
     * Both callbacks keep serviceBound in step, so onStart and onStop neither bind twice nor
     * unbind an unbound connection.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to MediaService.MediaBinder to get the service object directly.
            // This works because the service is bound through an explicit intent for MediaService.
            MediaService playbackService = ((MediaService.MediaBinder) service).getService();
            serviceBound = true;
            playbackService.setPlaybackListener(playbackListener);
            // The current state is read from MediaService's static fields, so after a rotation or
            // return the bar shows the ongoing state at once instead of waiting for the next
            // callback.
            if (MediaService.isActive()) {
                showPlayerState(MediaService.playerState);
            }
            boolean autoplay = AppUtils.getPrefBoolean(ActiPrincipal.this, "AUTOPLAY", true);
            // Auto-start needs three things: a fresh launch, no stream already playing, and the
            // AUTOPLAY preference, which defaults to true. A stream already running is never
            // restarted.
            if (autoPlayPending && !MediaService.isPlaying() && autoplay) {
                AppUtils.startMediaService(ActiPrincipal.this, streamUrl, title, null, logoUrl, true, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the service connection is lost unexpectedly; clearing the flag lets
            // the next onStart bind again.
            serviceBound = false;
        }
    };

    // ── Ciclo de vida ─────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar color is applied before the content view is set, straight from the theme
        // color.
        AppUtils.applyStatusBarColor(this, getWindow(), ThemeColor.primaryDark);

        setContentView(R.layout.actividad_principal);
        // savedInstanceState is passed on so setup can tell a fresh launch, which selects Home and
        // arms autoplay, from a recreation, which reuses the saved fragment.
        setupFromIntent(savedInstanceState);

    }

    private void setupFromIntent(Bundle savedInstanceState) {

        // The toast only informs the user; setup continues the same way whether power saving is on
        // or off.
        if (AppUtils.isPowerSaveOn(this)) {
            Toast.makeText(this, getString(R.string.powerSaver), Toast.LENGTH_LONG).show();
        }

        int primaryColor = AppUtils.resolveColor(this, ThemeColor.primario);
        accentColor = AppUtils.resolveColor(this, ThemeColor.acent);

        // Get bundle extras
        Bundle bundle = getIntent().getExtras();

        // The title falls back to the app name, so later calls such as title.toUpperCase() always
        // have a non-null string.
        title = AppUtils.getBundleString(bundle, "titulo", getString(R.string.appConfigNombre));
        streamUrl = AppUtils.getBundleString(bundle, "stream_url", null);
        mediaId = AppUtils.getBundleString(bundle, "medio", null);
        description = AppUtils.getBundleString(bundle, "descripcion", null);
        logoUrl = AppUtils.getBundleString(bundle, "logo", null);
        address = AppUtils.getBundleString(bundle, "direccion", null);
        phone = AppUtils.getBundleString(bundle, "telefono", null);
        email = AppUtils.getBundleString(bundle, "email", null);
        website = AppUtils.getBundleString(bundle, "web", null);

        iframeLabel = AppUtils.getBundleString(bundle, "iframe_label", null);
        iframeUrl = AppUtils.getBundleString(bundle, "iframe_url", null);
        iframe2Label = AppUtils.getBundleString(bundle, "iframe2_label", null);
        iframe2Url = AppUtils.getBundleString(bundle, "iframe2_url", null);
        iframe3Label = AppUtils.getBundleString(bundle, "iframe3_label", null);
        iframe3Url = AppUtils.getBundleString(bundle, "iframe3_url", null);
        iframe4Label = AppUtils.getBundleString(bundle, "iframe4_label", null);
        iframe4Url = AppUtils.getBundleString(bundle, "iframe4_url", null);

        recordingsUrl = AppUtils.getBundleString(bundle, "grabaciones_url", null);
        facebookUrl = AppUtils.getBundleString(bundle, "facebook", null);
        twitterUrl = AppUtils.getBundleString(bundle, "twitter", null);
        instagramUrl = AppUtils.getBundleString(bundle, "instagram", null);

        // Missing extras disable video and recordings.
        hasVideo = bundle != null && bundle.getBoolean("video", false);
        hasRecordings = bundle != null && bundle.getBoolean("grabaciones", false);
        // With no extras, or no "habilitar_menu" key, the drawer stays enabled; it is locked only
        // when the key is present and false.
        final boolean menuEnabled = bundle == null || bundle.getBoolean("habilitar_menu", true);
        whatsappNumber = AppUtils.getBundleString(bundle, "whatsapp", null);

        // Start the media service
        serviceIntent = new Intent(this, MediaService.class);
        // On Android O and later, startMediaService is called here with every stream detail null;
        // the stream URL is sent later by autoplay or the play button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.startMediaService(this, null, null, null, null, true, false);
        }

        // Set up progress indicators
        progressContainer = findViewById(R.id.contenedor_progreso_principal);
        progressBar = findViewById(R.id.rueda_progreso_principal);
        // The indeterminate drawable is tinted with SRC_IN, so the wheel's shape is kept and its
        // pixels are replaced by the accent color.
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        progressDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        centerText = findViewById(R.id.txt_centro);

        // Create color states for navigation elements
        navColors = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_checked },
                        new int[] { android.R.attr.state_pressed },
                        new int[] {}
                },
                new int[] { primaryColor, accentColor, accentColor }
        );

        // Initialize the main components
        setupToolbar();

        // drawerLayout must be found before lockDrawer or setupNavigation runs, because both use
        // it and lockDrawer does nothing while it is null.
        drawerLayout = findViewById(R.id.drawer_layout);
        if (!menuEnabled) {
            lockDrawer();
        } else {
            setupNavigation();
        }
        // The player bar is set up whether or not the drawer is enabled, because playback is
        // controlled from the bar, not from the menu.
        setupPlayerBar();

        // On a fresh launch Home is selected through item 0. With the menu disabled, navMenu is
        // null and show gets a null item, which builds a HomeFragment with only the logo extra.
        if (savedInstanceState == null) {
            autoPlayPending = true;
            selectMenuItem(navMenu != null ? navMenu.getItem(0) : null);
        } else {
            // The fragment instance and menu id saved in onSaveInstanceState come back under the
            // same keys. Calling show with shouldCreate false then recommits that fragment without
            // building a new one.
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "FRAGMENTO_PRINCIPAL");
            selectedMenuItemId = savedInstanceState.getInt("ID_ITEM_MENU");
            // If the menu is disabled, the item is null and show falls back to the outlet title
            // for the toolbar.
            show(navMenu != null ? navMenu.findItem(selectedMenuItemId) : null, false);
        }
    }

    /**
     * Sets up the Toolbar with style and title.
     */
    private void setupToolbar() {
        // Every step below is skipped when the layout has no toolbar. In that case setupNavigation
        // passes a null toolbar to the drawer toggle.
        toolbar = findViewById(R.id.barra_herramientas);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The title is shown in upper case, just as show later does when it changes the
                // title.
                actionBar.setTitle(title.toUpperCase());
            }
            // Apply font to toolbar title (first TextView in toolbar)
            TextView toolbarTitle = null;
            // The loop stops at the first TextView child, taken to be the title view. If no child
            // is a TextView, null is passed to applyFontToTextView.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof TextView) {
                    toolbarTitle = (TextView) toolbar.getChildAt(i);
                    break;
                }
            }
            AppUtils.applyFontToTextView(this, getString(R.string.fuente_negrita), toolbarTitle);
        }
    }

    /**
     * Sets up the social media icon buttons inside the navigation drawer.
     */
    private void setupSocialButtons() {
        // navigationView is only assigned in setupNavigation, so when the drawer is disabled there
        // is nowhere to attach the buttons.
        if (navigationView == null) return;

        // The header is inflated with the drawer as parent but not attached, so it gets proper
        // layout params. It is added only after at least one button turns out to be usable.
        View headerSocial = getLayoutInflater().inflate(R.layout.inc_cm, navigationView, false);

        String[] socialUrls = { facebookUrl, twitterUrl, instagramUrl };
        int[] buttonIds = { R.id.btn_facebook, R.id.btn_twitter, R.id.btn_instagram };

        // Social icons use the default (unselected) color of the menu items
        int socialIconColor = navColors.getDefaultColor();

        boolean hasAnySocial = false;
        // The arrays are paired by index: Facebook, Twitter, Instagram. A button is shown only
        // when its URL is non-null and passes the URL check. That is why onClick can parse these
        // URLs without checking them again.
        for (int i = 0; i < socialUrls.length; i++) {
            ImageButton btn = headerSocial.findViewById(buttonIds[i]);
            if (btn != null && socialUrls[i] != null
                    && AppUtils.matchesKind(socialUrls[i], ValidationType.url)) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(this);
                btn.setColorFilter(socialIconColor);
                hasAnySocial = true;
            }
        }
        // If none of the three URLs is valid, the header is never added, so no empty social row
        // appears.
        if (hasAnySocial) {
            navigationView.addHeaderView(headerSocial);
        }
    }

    /**
     * Prepares the navigation drawer menu.
     */
    private void setupNavigation() {
        // A missing drawer or navigation view locks the drawer and skips the menu, leaving navMenu
        // null for the rest of the activity.
        navigationView = findViewById(R.id.nav_view);
        if (drawerLayout == null || navigationView == null) {
            lockDrawer();
            return;
        }

        // The same state list colors both text and icons, so the checked item stands out in the
        // primary color.
        navigationView.setItemTextColor(navColors);
        navigationView.setItemIconTintList(navColors);

        // Items are added in call order with no explicit order value, so Home is always item 0.
        // selectMenuItem and onClick rely on this when they call getItem(0).
        navMenu = navigationView.getMenu();

        // Home is always present
        navMenu.add(Menu.NONE, R.id.nav_home, Menu.NONE,
                getString(R.string.menu_escuchar).toUpperCase()).setCheckable(true);

        // Contact / WhatsApp
        navMenu.add(0, R.id.nav_contacto, Menu.NONE,
                (whatsappNumber != null
                        ? getString(R.string.menu_contacto_whatsapp)
                        : getString(R.string.menu_contacto)).toUpperCase())
                .setCheckable(true);

        // Recordings
        if (hasRecordings && recordingsUrl != null &&
                AppUtils.matchesKind(recordingsUrl, ValidationType.url)) {
            // The recordings entry needs all three checks: the flag, a non-null URL, and a value
            // that passes the URL check.
            navMenu.add(0, R.id.nav_grabaciones, Menu.NONE,
                    getString(R.string.prog_grabados_msj).toUpperCase()).setCheckable(true);
        }

        // Optional iframe sections (up to 4)
        if (iframeLabel != null && !iframeLabel.trim().isEmpty()
                && iframeUrl != null && AppUtils.matchesKind(iframeUrl, ValidationType.url)) {
            // Each web section needs a non-blank label and a URL that passes the check. A section
            // whose label is only spaces gets no menu entry.
            navMenu.add(0, R.id.nav_iframe, Menu.NONE,
                    AppUtils.translateMenuTitle(this, iframeLabel).toUpperCase()).setCheckable(true);
        }
        if (iframe2Label != null && !iframe2Label.trim().isEmpty()
                && iframe2Url != null && AppUtils.matchesKind(iframe2Url, ValidationType.url)) {
            navMenu.add(0, R.id.nav_iframe2, Menu.NONE,
                    AppUtils.translateMenuTitle(this, iframe2Label).toUpperCase()).setCheckable(true);
        }
        if (iframe3Label != null && !iframe3Label.trim().isEmpty()
                && iframe3Url != null && AppUtils.matchesKind(iframe3Url, ValidationType.url)) {
            navMenu.add(0, R.id.nav_iframe3, Menu.NONE,
                    AppUtils.translateMenuTitle(this, iframe3Label).toUpperCase()).setCheckable(true);
        }
        if (iframe4Label != null && !iframe4Label.trim().isEmpty()
                && iframe4Url != null && AppUtils.matchesKind(iframe4Url, ValidationType.url)) {
            navMenu.add(0, R.id.nav_iframe4, Menu.NONE,
                    AppUtils.translateMenuTitle(this, iframe4Label).toUpperCase()).setCheckable(true);
        }

        // Config and Info (in a separate group for visual separation)
        navMenu.add(1, R.id.nav_config, Menu.NONE,
                getString(R.string.menu_config).toUpperCase()).setCheckable(true);
        // Config and Info sit in group 1, apart from the content items in group 0.
        navMenu.add(1, R.id.nav_info, Menu.NONE,
                getString(R.string.menu_info).toUpperCase()).setCheckable(true);

        // Apply font to menu items
        AppUtils.applyFontToMenu(this, getString(R.string.fuente_fina), navMenu);

        // Handle menu selection
        navigationView.setNavigationItemSelectedListener(item -> {
            // Tapping the item already shown only closes the drawer; the fragment is not rebuilt
            // and no analytics event is logged.
            if (item.getItemId() != selectedMenuItemId) {
                // Update menu selection state
                selectedMenuItemId = item.getItemId();
                selectMenuItem(item);
            }
            // Close the menu (For all cases: first click, same item click, or different item click)
            drawerLayout.closeDrawers();
            // Returning true lets the navigation view mark the tapped item as checked.
            return true;
        });

        // Set up the icon to open the drawer
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.mostrar_menu, R.string.ocultar_menu) {
            // The empty overrides add no behavior of their own on open or close; the toggle still
            // drives the hamburger icon through addDrawerListener.
            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };
        // The toggle must be registered as a drawer listener, or its icon would not follow the
        // drawer as it opens and closes.
        drawerLayout.addDrawerListener(drawerToggle);

        // Social media buttons
        setupSocialButtons();

        // Open the drawer once, on first launch
        if (AppUtils.getPrefBoolean(this, "MOSTRAR_MENU", true)) {
            // The drawer opens after a 900 ms delay, with animation following ANIMACIONES.
            // MOSTRAR_MENU is set to false right away, so later launches skip this even if the
            // delayed open never runs.
            drawerLayout.postDelayed(
                    () -> drawerLayout.openDrawer(Gravity.START,
                            AppUtils.getPrefBoolean(ActiPrincipal.this, "ANIMACIONES", true)),
                    900);
            AppUtils.putBooleanPref(this, "MOSTRAR_MENU", false);
        }
    }

    /**
     * Sets the player bar colors and listeners
     */
    private void setupPlayerBar() {
        // Without the player container none of the bar views are wired. playPauseButton and
        // subtitleView then stay null, although showPlayerState still uses them.
        View playerContainer = findViewById(R.id.reproductor_principal);
        if (playerContainer == null) {
            return;
        }

        int playerBackground = AppUtils.resolveColor(this, ThemeColor.fondoRepro);
        playerContainer.setBackgroundColor(playerBackground);

        // The button both starts and stops playback through togglePlayback; its icon is switched
        // by showPlayerState.
        playPauseButton = findViewById(R.id.play_pause_repro);
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(this);
            playPauseButton.setColorFilter(accentColor);
            AppUtils.tintBackground(playPauseButton, accentColor);
        }

        LinearLayout infoContainer = findViewById(R.id.contenedor_info_repro);
        if (infoContainer != null) {
            // Tapping the info area returns to Home through onClick.
            infoContainer.setOnClickListener(this);
        }

        TextView titleView = findViewById(R.id.titulo_repro);
        if (titleView != null) {
            titleView.setText(title.toUpperCase());
            // A TextView must be selected for marquee ellipsizing to scroll, if the layout uses
            // it; the subtitle below is handled the same way.
            titleView.setSelected(true);
            AppUtils.applyFontToTextView(this, getString(R.string.fuente_fina), titleView);
        }

        subtitleView = findViewById(R.id.subtitulo_repro);
        if (subtitleView != null) {
            subtitleView.setSelected(true);
            AppUtils.applyFontToTextView(this, getString(R.string.fuente_fina), subtitleView);
        }

        ImageButton videoButton = findViewById(R.id.btn_video_repro);
        // The video button stays in its layout state unless the extras set "video" to true.
        if (videoButton != null && hasVideo) {
            videoButton.setColorFilter(accentColor);
            videoButton.setOnClickListener(this);
            videoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Menu taps always build a new fragment. Only the restore path in setupFromIntent calls show
     * with shouldCreate false.
     */
    private void selectMenuItem(MenuItem menuItem) {
        show(menuItem, true);
    }

    /**
     * Replaces or updates the current fragment and shows it on screen.
     *
     * @param item         The selected menu item.
     * @param shouldCreate If true, a new fragment is instantiated.
     */
    private void show(MenuItem item, boolean shouldCreate) {
        if (shouldCreate) {
            Class<? extends Fragment> fragmentClass = null;
            Bundle extras = new Bundle();

            // A null item happens only when there is no menu. It gets a plain HomeFragment with
            // just the logo, unlike the default case below, which also passes title, media id and
            // recordings data.
            if (item == null) {
                // Default fragment: HomeFragment
                fragmentClass = HomeFragment.class;
                extras.putString("logo", logoUrl);
            } else {
                switch (item.getItemId()) {
                    case R.id.nav_contacto:
                        if (whatsappNumber != null) {
                            // Plus signs, spaces and dashes are stripped for the wa.me link. For
                            // example "+12 345-678" becomes "12345678".
                            String clean = whatsappNumber
                                    .replaceAll("\\+", "")
                                    .replaceAll(" ", "")
                                    .replaceAll("-", "");
                            // The link opens outside the app with a preset message prefix.
                            // fragmentClass stays null, so the current fragment is committed again
                            // underneath.
                            String wmsg = "https://wa.me/" + clean + "?text=V\u00eda App: ";
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wmsg)));
                            // The ANIMACIONES preference picks a slide transition; when it is off,
                            // 0 and 0 turn the transition off.
                            if (AppUtils.getPrefBoolean(ActiPrincipal.this, "ANIMACIONES", true)) {
                                overridePendingTransition(R.anim.acti_desde_derecha,
                                        R.anim.acti_hacia_izquierda);
                            } else {
                                overridePendingTransition(0, 0);
                            }
                        } else {
                            // With no WhatsApp number, the in-app contact form is used, and it
                            // receives only the media id.
                            fragmentClass = ContactFragment.class;
                            extras.putString("medio", mediaId);
                        }
                        break;
                    case R.id.nav_info:
                        fragmentClass = InfoFragment.class;
                        extras.putString("titulo", title);
                        extras.putString("descripcion", description);
                        extras.putString("direccion", address);
                        extras.putString("telefono", phone);
                        extras.putString("email", email);
                        extras.putString("web", website);
                        break;
                    case R.id.nav_config:
                        fragmentClass = ConfigFragment.class;
                        break;
                    // Recordings open a separate activity with the outlet's id, name, URL and
                    // logo. As with WhatsApp, fragmentClass stays null.
                    case R.id.nav_grabaciones:
                        Intent intent = new Intent(this, ActiGrabaciones.class);
                        intent.putExtra("idMedio", mediaId);
                        intent.putExtra("nombreMedio", title);
                        intent.putExtra("grabURL", recordingsUrl);
                        intent.putExtra("logoGrande", logoUrl);
                        AppUtils.startActivitySafely(this, intent);
                        if (AppUtils.getPrefBoolean(ActiPrincipal.this, "ANIMACIONES", true)) {
                            overridePendingTransition(R.anim.acti_desde_derecha,
                                    R.anim.acti_hacia_izquierda);
                        } else {
                            overridePendingTransition(0, 0);
                        }
                        break;
                    case R.id.nav_iframe:
                    case R.id.nav_iframe2:
                    case R.id.nav_iframe3:
                    case R.id.nav_iframe4:
                        fragmentClass = WebPageFragment.class;
                        // nav_iframe is not tested explicitly; it falls through to the last branch
                        // and gets iframeUrl.
                        String url = item.getItemId() == R.id.nav_iframe2 ? iframe2Url
                                : item.getItemId() == R.id.nav_iframe3 ? iframe3Url
                                : item.getItemId() == R.id.nav_iframe4 ? iframe4Url
                                : iframeUrl;
                        extras.putString("URL_PAGINA", url);
                        break;
                    default:
                        // This default case also covers nav_home. It re-checks item 0 and resets
                        // selectedMenuItemId, so any unknown id ends up on Home.
                        if (navMenu != null) navMenu.getItem(0).setChecked(true);
                        selectedMenuItemId = R.id.nav_home;
                        fragmentClass = HomeFragment.class;
                        extras.putString("logo", logoUrl);
                        extras.putString("grabaciones_url", recordingsUrl);
                        extras.putBoolean("grabaciones", hasRecordings);
                        extras.putString("titulo", title);
                        extras.putString("medio", mediaId);
                        break;
                }

                // Log analytics event before switching content
                if (!getResources().getBoolean(R.bool.appConfigModoPrueba)) {
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
                    Bundle analyticsParams = new Bundle();
                    analyticsParams.putString(FirebaseAnalytics.Param.ITEM_ID,
                            String.valueOf(item.getItemId()));
                    analyticsParams.putString(FirebaseAnalytics.Param.ITEM_NAME,
                            item.getTitle().toString());
                    analyticsParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Principal");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsParams);
                }
            }

            if (fragmentClass != null) {
                try {
                    // newInstance needs a public no-argument constructor. If it throws, the trace
                    // is printed and currentFragment keeps its earlier value.
                    this.currentFragment = fragmentClass.newInstance();
                    currentFragment.setArguments(extras);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Replace the layout container with the selected fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The "FRAGMENTO_PRINCIPAL" tag matches the key used in onSaveInstanceState, and each
        // replace leaves a single fragment in the container.
        ft.replace(R.id.contenedor_fragmento, currentFragment, "FRAGMENTO_PRINCIPAL");
        ft.commit();

        // Hide keyboard if open
        View focusedView = getCurrentFocus();
        // The keyboard, for example from the contact form, is hidden whenever the content changes.
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }

        // Update the toolbar title based on the selection
        String menuTitle = (selectedMenuItemId == 0 || selectedMenuItemId == R.id.nav_home || item == null)
                ? title : item.getTitle().toString();
        menuTitle = menuTitle.toUpperCase();
        toolbar.setTitle(menuTitle);
    }

    // ── onClick ───────────────────────────────────────────────────────────────
    @Override
    public void onClick(View view) {
        Intent socialIntent;
        // Each case matches a view registered with this activity in setupSocialButtons or
        // setupPlayerBar.
        switch (view.getId()) {
            case R.id.play_pause_repro:
                togglePlayback();
                break;

            case R.id.btn_facebook:
                // facebookUrl is non-null here because the button is visible only after its URL
                // passes the check; the Twitter and Instagram cases rely on the same rule.
                socialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                AppUtils.startActivitySafely(this, socialIntent);
                break;

            case R.id.btn_twitter:
                socialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
                AppUtils.startActivitySafely(this, socialIntent);
                break;

            case R.id.btn_instagram:
                socialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl));
                AppUtils.startActivitySafely(this, socialIntent);
                break;

            case R.id.contenedor_info_repro:
                // Navigate to home only if not already there
                if (navMenu != null && selectedMenuItemId != R.id.nav_home) {
                    selectMenuItem(navMenu.getItem(0));
                }
                break;

            case R.id.btn_video_repro:
                // Audio is stopped before the video activity opens, so both do not play the stream
                // at once; the same streamUrl is handed to the video screen.
                if (MediaService.isPlaying()) {
                    stopPlayback();
                }
                Intent videoIntent = new Intent(this, ActiVideo.class);
                videoIntent.putExtra("URL_VIDEO", streamUrl);
                AppUtils.startActivitySafely(this, videoIntent);
                break;
        }
    }

    private void togglePlayback() {
        // Playback stops only when the service is both active and playing. In every other case,
        // including a connecting state, a start is requested.
        if (MediaService.isActive() && MediaService.isPlaying()) {
            stopPlayback();
        } else {
            AppUtils.startMediaService(this, streamUrl, title, null, logoUrl, true, true);
        }
    }

    private void stopPlayback() {
        // The stop is sent as an intent action rather than through the binder, so it also works
        // while unbound. From Android O on it must go through startForegroundService.
        Intent stopIntent = new Intent(this, MediaService.class);
        stopIntent.setAction("com.renvenex.romance.accionStop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(stopIntent);
        } else {
            startService(stopIntent);
        }
    }
    // ── Estado del servicio de audio ───────────────────────────────────────────
    private void showPlayerState(PlayerState state) {
        // Connecting, buffering and playing all show the stop icon, and disconnected shows play.
        // Finished and error only raise a toast and leave the bar as it was.
        switch (state) {
            case conectando:
                subtitleView.setText(getString(R.string.conectando_msj));
                playPauseButton.setImageResource(R.drawable.ic_stop);
                break;
            case almacenando:
                subtitleView.setText(getString(R.string.almacenando_msj));
                playPauseButton.setImageResource(R.drawable.ic_stop);
                break;
            case reproduciendo:
                subtitleView.setText(getString(R.string.reproduciendo_msj));
                playPauseButton.setImageResource(R.drawable.ic_stop);
                break;
            case desconectado:
                subtitleView.setText(getString(R.string.desconectado_msj));
                playPauseButton.setImageResource(R.drawable.ic_play);
                break;
            case finalizado:
                Toast.makeText(this, getString(R.string.appConfigNombre) + ": "
                        + getString(R.string.final_archivo_msj) + ".", Toast.LENGTH_SHORT).show();
                break;
            case error:
                Toast.makeText(this, getString(R.string.appConfigNombre) + ": "
                        + getString(R.string.error_conexion) + ".", Toast.LENGTH_SHORT).show();
                break;
        }
    }


    // ── Init / destroy ─────────────────────────────────────────────────────────

    @Override
    protected void onStart() {
        // Binding happens on every start while unbound; BIND_AUTO_CREATE creates the service if it
        // is not running.
        if (serviceIntent != null && !serviceBound) {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Once the screen has stopped, returning must not trigger autoplay again, so the pending
        // flag is dropped here.
        if (autoPlayPending) autoPlayPending = false;
        // Unbinding only when bound avoids the exception unbindService throws for a connection
        // that is not registered.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stop the service only when permanently leaving (not on config change)
        if (!isChangingConfigurations()) {
            // The service is stopped only on a real exit. During a rotation
            // isChangingConfigurations is true and playback goes on.
            stopService(serviceIntent);
        }
        super.onDestroy();
    }

    // ── Navigation drawer ─────────────────────────────────────────────────────

    private void lockDrawer() {
        // When the drawer is locked closed, the user cannot swipe it open; the menu-disabled path
        // and a missing navigation view both use this.
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    // ── Menu lifecycle ────────────────────────────────────────────────────────

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // ── Configuration changes ─────────────────────────────────────────────────

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // The toggle is forwarded configuration changes so its icon stays correct after a
            // change such as rotation.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    // ── Instance state ────────────────────────────────────────────────────────

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected id and the fragment reference are saved under the keys setupFromIntent
        // reads back on recreation.
        outState.putInt("ID_ITEM_MENU", selectedMenuItemId);
        if (currentFragment != null) {
            getSupportFragmentManager().putFragment(outState, "FRAGMENTO_PRINCIPAL", currentFragment);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // The hamburger icon is synced only after restore has run, so it matches whether the
            // drawer is open. It is skipped when the drawer was never set up.
            drawerToggle.syncState();
        }
    }

    // ── Back button ───────────────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        // While audio plays, Back moves the task to the background instead of finishing. Finishing
        // would run onDestroy and stop the service.
        if (MediaService.isPlaying()) {
            try {
                moveTaskToBack(true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onLoadStart() {
        // These load callbacks come from the hosted fragments: the overlay and wheel are shown at
        // load start and hidden in different ways below.
        progressContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadEnd() {
        // Only the container is hidden here; the wheel's own visibility is left unchanged.
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished() {
        progressContainer.setVisibility(View.GONE);
        // After a finished load the center text is hidden and given the thin font, and the wheel
        // is set invisible.
        centerText.setVisibility(View.INVISIBLE);
        AppUtils.applyFontToTextView(this, getString(R.string.fuente_fina), centerText);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadProgress(int progress) {
    }

    @Override
    public void onLoadError(String msg) {
        // On a load error only the wheel is hidden; the container and any message are left as they
        // are.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onValidationError(int errorNumber) {
        // Code 0 means no error and is ignored, and code 17 gets a short toast. Every other code
        // closes any open alert first, so only one alert is shown at a time.
        switch (errorNumber) {
            case 0:
                // No error
                break;
            case 17:
                Toast.makeText(ActiPrincipal.this, "ERROR_VALOR_MEDIO", Toast.LENGTH_SHORT).show();
                break;
            default:
                AlertFragment.dismissAlert(getSupportFragmentManager());
                AlertFragment.showAlert(getSupportFragmentManager(), errorNumber, false, false, true);
                break;
        }
    }

    @Override
    public void onSendStarted() {
        // Alert 13 is shown while a send is in progress, and onSendResult dismisses it.
        AlertFragment.showAlert(getSupportFragmentManager(), 13, true, false, false);
    }

    @Override
    public void onWebViewReleased() {
        progressContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onSendResult(String msg) {
        // The pending alert is closed first. A reply of "OK", after trimming spaces, shows alert
        // 14; anything else, including null, shows the titled alert 20/15.
        AlertFragment.dismissAlert(getSupportFragmentManager());
        if (msg != null && msg.trim().equals("OK")) {
            AlertFragment.showAlert(getSupportFragmentManager(), 14, false, true, false);
        } else {
            AlertFragment.showTitledAlert(getSupportFragmentManager(), 20, 15, false, true, false);
        }
    }


    /**
     * Each service event is mapped to one PlayerState for the bar. A close request from the
     * service finishes this activity.
     */
    private final class PlaybackCallbacks implements PlaybackListener {
        @Override
        public void onConnecting() {
            showPlayerState(PlayerState.conectando);
        }

        @Override
        public void onPlaying() {
            showPlayerState(PlayerState.reproduciendo);
        }

        @Override
        public void onStopped() {
            showPlayerState(PlayerState.desconectado);
        }

        @Override
        public void onFinished() {
            showPlayerState(PlayerState.finalizado);
        }

        @Override
        public void onError() {
            showPlayerState(PlayerState.error);
        }

        @Override
        public void onCloseRequested() {
            // finish() leads to onDestroy, which then also stops the service, since this is not a
            // configuration change.
            finish();
        }
    }
}
