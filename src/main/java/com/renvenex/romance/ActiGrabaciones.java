/*
 * Shows the recorded programs of one media outlet and a mini player bar that drives playback in
 * MediaService. The list URL, outlet id, name and logo come from the launching intent, or from the
 * AppUtils pending values when the service reopens the screen. fetchRecordings downloads a JSON
 * array with Ion, and parseRecordings flattens it into date headers and recording rows for
 * MediaListAdapter. showMessage switches between the list, a spinner and an error panel with a
 * retry button. Tapping a row stores the chosen outlet and track in AppUtils and starts
 * MediaService; a bound ServiceConnection registers MediaListener so that service state changes
 * repaint the player bar. While playback runs, a single-thread scheduler posts a progress refresh
 * to the main thread once a second until pause, stop, error, onPause or onDestroy ends it.
 */
package com.renvenex.romance;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles clicks itself through onClick and list taps through onItemClick, so every listener in
 * the screen routes back to this one instance.
 */
public class ActiGrabaciones extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private FirebaseAnalytics analytics;
    private LinearLayout playerLayout;
    /**
     * Rows for the adapter, mixing HeaderItem and RecordingItem. onCreate replaces this list
     * before it builds the adapter, and parseRecordings later clears and refills that same
     * instance. Reassigning the field after onCreate would cut the adapter off from new data.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    private MediaListAdapter adapter;
    private ProgressBar loadingWheel;
    private RelativeLayout centerContent;
    private TextView centerText;
    /**
     * Download that is in flight. While it is neither done nor cancelled, fetchRecordings ignores
     * further calls; the completion callback clears it through cancelFetch.
     */
    private Future<JsonArray> loadRequest;
    private String mediaName, mediaId, recordingUrl, imageUrl;
    /**
     * Scratch values for parseRecordings. Each one is overwritten only when a record carries a
     * non-blank value, so a record that lacks a key reuses the previous record's value. lastDate
     * holds the date of the most recent header row.
     */
    private String recordingName, rawDate, lastDate = "", schedule, identifier, streamUrl;
    /**
     * Error state written by showMessage and fetchRecordings; errorCode is the number passed to
     * AppUtils.getErrorMessage, and errorMessage is appended after that text.
     */
    private boolean hasError = false;
    private int errorCode = 0;
    private String errorMessage = null;
    /**
     * Created while the activity is being constructed, so it is bound to the main thread's looper;
     * Ion delivers the list download callbacks through it.
     */
    private Handler handler = new Handler();
    private Intent serviceIntent;
    private MediaListener mediaListener = new MediaListener();
    private boolean isServiceBound = false;
    /**
     * Runs the one-second progress ticks. It is shut down in onDestroy, and after that
     * startProgressUpdates schedules nothing.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler();
    /**
     * The current repeating tick, kept so that stopProgressUpdates can cancel it.
     */
    private ScheduledFuture<?> progressTask;

    /**
     * Placeholder time shown until the service reports a real position or duration.
     */
    private static String emptyTime = "--:--";
    private ImageView playerImage;
    private TextView playerTitle;
    private SeekBar playerSeekBar;
    private TextView currentTime, totalTime;
    private ImageView playPauseIcon;
    private Drawable playDrawable, pauseDrawable;
    /**
     * Pending logo download for the player bar; it is cancelled before a new one starts and in
     * onDestroy.
     */
    private Future<Bitmap> logoRequest;
    /**
     * Last array that downloaded successfully. onSaveInstanceState stores it as text under
     * "infoJson", and onCreate parses it back so that a recreated screen does not download the
     * list again.
     */
    private JsonArray lastParsed;

    @Override
    public void onClick(View view) {
        // Three views lead here: the retry button downloads the list again, the toolbar title
        // scrolls the list to the top, and the player button asks the service to toggle play and
        // stop.
        switch(view.getId())
        {
            case R.id.btnCentro:
                fetchRecordings(recordingUrl);
                break;
            case R.id.textosBH:
                ListView listView = findViewById(R.id.listaGrabaciones);
                if (listView != null) {
                    // The scroll is posted to the list's own message queue, so it runs after any
                    // messages already waiting there.
                    listView.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listView.smoothScrollToPosition(0);
                        }
                    });
                }
                break;
            case R.id.btnPlayPauseRepro:
                Intent service = new Intent(this, MediaService.class);
                service.setAction("com.renvenex.romance.accionPlayStop");
                // From API 26 on, a service started this way must go through
                // startForegroundService, which obliges the service to call startForeground soon
                // after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(service);
                } else {
                    startService(service);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Cambiar color de la status bar
        AppUtils.applyStatusBarColor(this, getWindow(), ThemeColor.primaryDark);

        setContentView(R.layout.actividad_grabaciones);

        Bundle extras = getIntent().getExtras();
        // Stays false when the extra is absent, so a normal launch reads the outlet data from the
        // extras bundle, which may itself be null.
        boolean fromService = getIntent() != null && getIntent().getBooleanExtra("desdeServicio", false);

        // When opened from the service, the screen is rebuilt from the values onItemClick stored
        // in AppUtils.
        mediaId = fromService ? AppUtils.pendingMediaId : AppUtils.getBundleString(extras, "idMedio", null);
        mediaName = fromService ? AppUtils.pendingMediaName : AppUtils.getBundleString(extras, "nombreMedio", null);
        recordingUrl = fromService ? AppUtils.pendingRecordingUrl : AppUtils.getBundleString(extras, "grabURL", null);
        imageUrl = fromService ? AppUtils.pendingImageUrl : AppUtils.getBundleString(extras, "logoGrande", null);
        Log.d("Grabaciones", "grabURL = " + recordingUrl);
        Log.d("Grabaciones", "idMedio = " + mediaId);
        Log.d("Grabaciones", "logoGrandeURL = " + imageUrl);

        // In test mode analytics stays null, and onItemClick checks for that before it logs.
        boolean testMode = getResources().getBoolean(R.bool.appConfigModoPrueba);
        if (!testMode) {
            analytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "9");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Grabaciones");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Actividad");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }

        serviceIntent = new Intent(this, MediaService.class);

        Toolbar toolbar = findViewById(R.id.bh);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            ActionBar toolbarActionBar = getSupportActionBar();
            if (toolbarActionBar != null)
            {
                toolbarActionBar.setDisplayHomeAsUpEnabled(true);
                toolbarActionBar.setHomeButtonEnabled(true);

                toolbarActionBar.setTitle("");
            }
        }

        //Toolbar - títulos
        LinearLayout tituloLayout = findViewById(R.id.textosBH);
        tituloLayout.setOnClickListener(this);

        TextView tituloTextView = findViewById(R.id.tituloBH);

        tituloTextView.setText(getString(R.string.prog_grabados_msj).toUpperCase());
        AppUtils.applyFontToTextView(this, getString(R.string.fuente_negrita), tituloTextView);

        // The adapter is bound to this new list instance; later updates must change it in place.
        items = new ArrayList<>();
        adapter = new MediaListAdapter(this, items);
        ListView listView = findViewById(R.id.listaGrabaciones);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Single choice mode keeps at most one row checked at a time.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        loadingWheel = findViewById(R.id.ruedaCentro);
        Drawable wheelDrawable = loadingWheel.getIndeterminateDrawable();
        wheelDrawable.setColorFilter(AppUtils.resolveColor(this, ThemeColor.acent), PorterDuff.Mode.SRC_IN);
        centerContent = findViewById(R.id.contenidoCentro);
        Button retryButton = findViewById(R.id.btnCentro);
        retryButton.setOnClickListener(this);
        AppUtils.applyFontToButton(this, getString(R.string.fuente_negrita), retryButton);
        centerText = findViewById(R.id.txtCentro);
        AppUtils.applyFontToTextView(this, getString(R.string.fuente_fina), centerText);

        if (hasError)
        {
            showMessage(true, errorCode, errorMessage);
        }

        // The player bar is set up before the list is restored or fetched, so it reflects the
        // service state even when the list fails to load.
        setupPlayer();
        // A saved copy of the array rebuilds the list without a network call. If parsing it
        // throws, the error is only printed and no download is started.
        if (savedInstanceState != null && savedInstanceState.getString("infoJson") != null)
        {
            try {
                String savedLastParsed = savedInstanceState.getString("infoJson");
                if (savedLastParsed != null) {
                    lastParsed = new JsonParser().parse(savedLastParsed).getAsJsonArray();
                    parseRecordings(lastParsed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With a null or invalid URL this shows error 18 instead of starting a download.
            fetchRecordings(recordingUrl);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // The ANIMACIONES preference defaults to true; when it is off, the back transition is
        // replaced with no animation at all.
        boolean animationsEnabled = AppUtils.getPrefBoolean(this, "ANIMACIONES", true);
        if (!animationsEnabled)
        {
            overridePendingTransition(0, 0);
        } else {
            overridePendingTransition(R.anim.acti_desde_izquierda, R.anim.acti_hacia_derecha);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow goes through onBackPressed, which already sets the transition;
        // the same transition is then set again here before the menu event passes on to super.
        if (id == android.R.id.home)
        {
            onBackPressed();

            boolean animationsEnabled = AppUtils.getPrefBoolean(this, "ANIMACIONES", true);
            if (!animationsEnabled)
            {
                overridePendingTransition(0, 0);
            } else {
                overridePendingTransition(R.anim.acti_desde_izquierda, R.anim.acti_hacia_derecha);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the downloaded array is saved. Player state is read again from MediaService when
        // the screen is recreated.
        if (lastParsed != null) {
            outState.putString("infoJson", lastParsed.toString());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows with view type 0 are date headers and do nothing when tapped; other rows are cast
        // to RecordingItem.
        ListItem item = items.get(position);
        if (item.getViewType() != 0) {
            RecordingItem rec = (RecordingItem) items.get(position);
            // A recording without a stream URL cannot be played, so a tap on it is ignored.
            if (rec.streamUrl != null)
            {
                //La grabación sobre que se hizo click no está actualmente reproduciéndose?
                if (AppUtils.nowPlaying != null &&
                    AppUtils.nowPlaying.id != null &&
                    rec.id.equals(AppUtils.nowPlaying.id) &&
                    !MediaService.isPreparing() &&
                    MediaService.isPlaying())
                {
                    // The track tapped is already playing, so it is not started again.
                    Log.d("Grabaciones", rec.name + " ya se está reproduciendo");
                    return;
                }

                boolean testMode = getResources().getBoolean(R.bool.appConfigModoPrueba);
                if (!testMode)
                {
                    if (analytics != null)
                    {
                        Bundle baEvento = new Bundle();
                        baEvento.putString(FirebaseAnalytics.Param.ITEM_ID, rec.id);
                        baEvento.putString(FirebaseAnalytics.Param.ITEM_NAME, rec.name);
                        baEvento.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Grabación");
                        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, baEvento);
                    }
                }

                // Only rewrite the pending values when a different medium is chosen. onCreate reads
                // them back when the screen is opened from the service.
                if (!mediaId.equals(AppUtils.pendingMediaId))
                {
                    AppUtils.pendingRecordingUrl = recordingUrl;
                    AppUtils.pendingMediaId = mediaId;
                    AppUtils.pendingMediaName = mediaName;
                    AppUtils.pendingImageUrl = imageUrl;
                }

                // nowPlaying is replaced before the service starts, so setupPlayer on a recreated
                // screen can restore this title and logo. rec.id has the "mediaId-ident" form that
                // the equality check above compares against.
                AppUtils.nowPlaying = new NowPlaying(rec.id, rec.name, rec.imageUrl);
                // Hands the stream URL, title, subtitle and logo to AppUtils.startMediaService.
                AppUtils.startMediaService(this, rec.streamUrl, rec.name, rec.subtitle, rec.imageUrl, false, true);
                // Shows the bar at once with placeholder times; onPlaying fills in the real
                // duration once the service reports playback.
                showNowPlaying(imageUrl, rec.name, emptyTime, emptyTime);
            }
        }
    }

    @Override
    protected void onStart()
    {
        // Only warns the user that power saving is on; loading and playback carry on as normal.
        boolean isPowerSaveMode = AppUtils.isPowerSaveOn(this);
        if(isPowerSaveMode)
        {
            Toast.makeText(this, getString(R.string.powerSaver), Toast.LENGTH_LONG).show();
        }

        // BIND_AUTO_CREATE creates the service if it is not running. isServiceBound becomes true
        // only in onServiceConnected, not at this call.
        if (serviceIntent != null && !isServiceBound) {
            bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unbinds only if a connection was made, and clears the flag so that the next onStart
        // binds again.
        if (isServiceBound) {
            unbindService(connection);
            isServiceBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onPause stops the ticks, so they are restarted here only when the service is actually
        // playing and not preparing.
        if (!MediaService.isPreparing() && MediaService.playerState == PlayerState.reproduciendo)
        {
            startProgressUpdates();
        }
    }

    @Override
    protected void onPause()
    {
        // The ticks would otherwise keep posting updates to views that are no longer on screen.
        stopProgressUpdates();
        super.onPause();
    }

    /**
     * Binds the player views and the seek bar listener. When a track is known and the service is
     * not preparing, it also restores the bar from MediaService's current state.
     */
    void setupPlayer()
    {
        playerLayout = findViewById(R.id.reproductor);
        View ibPlayPause = findViewById(R.id.btnPlayPauseRepro);
        ibPlayPause.setOnClickListener(this);
        playPauseIcon = findViewById(R.id.iconoPlayPauseRepro);
        playPauseIcon.setColorFilter(AppUtils.resolveColor(this, ThemeColor.acent));
        playerImage = findViewById(R.id.imagenRepro);
        playerTitle = findViewById(R.id.tituloRepro);
        playerTitle.setSelected(true);
        playerTitle.setFocusable(false);
        playerTitle.setSingleLine(true);
        AppUtils.applyFontToTextView(this, getString(R.string.fuente_fina), playerTitle);

        currentTime = findViewById(R.id.tiempoActualRepro);
        currentTime.setTextSize(10);
        AppUtils.applyFontToTextView(this, getString(R.string.fuente_fina), currentTime);
        totalTime = findViewById(R.id.tiempoTotalRepro);
        totalTime.setTextSize(10);
        AppUtils.applyFontToTextView(this, getString(R.string.fuente_fina), totalTime);
        playerSeekBar = findViewById(R.id.barraProgresoRepro);
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds; for example 83500 ms becomes 83 s, which shows as
                // "01:23". Programmatic setProgress calls that change the value also pass through
                // here.
                currentTime.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the ticks while the user drags, so they do not pull the thumb back under
                // the finger.
                stopProgressUpdates();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the track has played to its end, releasing the thumb rewinds to 0 and
                // leaves the ticks stopped instead of seeking to the dragged spot.
                if (MediaService.getPosition() == MediaService.getDuration())
                {
                    seekBar.setProgress(0);
                    MediaService.seekTo(0);
                    stopProgressUpdates();
                } else {
                    // Seeks to the dragged time in milliseconds. If the service is not playing, an
                    // accionPlay intent resumes it, and the ticks restart either way.
                    MediaService.seekTo(seekBar.getProgress());
                    // Resume playback if it is not currently playing
                    if (MediaService.playerState != PlayerState.reproduciendo) {
                        Intent intent = new Intent(ActiGrabaciones.this, MediaService.class);
                        intent.setAction("com.renvenex.romance.accionPlay");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                    }
                    startProgressUpdates();
                }
            }
        });

        playDrawable = ContextCompat.getDrawable(this, R.drawable.ic_play);
        pauseDrawable = ContextCompat.getDrawable(this, R.drawable.ic_pause);

        // The play/pause icon switches to pause only while the service is playing; otherwise it
        // keeps whatever drawable the layout set.
        if (AppUtils.nowPlaying != null && !MediaService.isPreparing())
        {
            if (MediaService.isPlaying())
            {
                playPauseIcon.setImageDrawable(pauseDrawable);
            }
            String duration = emptyTime;
            String position = emptyTime;
            // Only these three states have a valid duration and position. In any other state the
            // thumb turns grey and both times stay "--:--". For example, a 3,600,000 ms duration
            // becomes 3600 s and shows as "1:00:00".
            if (MediaService.playerState == PlayerState.reproduciendo || MediaService.playerState == PlayerState.pausado || MediaService.playerState == PlayerState.finalizado)
            {
                int durationTime = MediaService.getDuration();
                duration = DateUtils.formatElapsedTime(durationTime / 1000);
                playerSeekBar.setMax(durationTime);
                playerSeekBar.getThumb().setColorFilter(AppUtils.resolveColor(this, ThemeColor.acent), PorterDuff.Mode.SRC_ATOP);
                int positionTime = MediaService.getPosition();
                position = DateUtils.formatElapsedTime(positionTime / 1000);
                playerSeekBar.setProgress(positionTime);
                if (MediaService.playerState == PlayerState.reproduciendo)
                {
                    startProgressUpdates();
                }
            } else {
                playerSeekBar.getThumb().setColorFilter(AppUtils.resolveColor(this, ThemeColor.grisMedio), PorterDuff.Mode.SRC_ATOP);
            }
            NowPlaying nowPlaying = AppUtils.nowPlaying;
            // Passing false means a restored bar appears without the grow animation.
            updateNowPlaying(nowPlaying.imageUrl, nowPlaying.title, position, duration, false);
        }
    }

    /**
     * Shows the player bar if it is hidden and fills in any non-null fields; a null argument
     * leaves the matching view as it was. Only a provisional call animates the bar into view.
     */
    void updateNowPlaying(String image, String title, String current, String total, boolean provisional)
    {
        if (playerLayout != null && playerLayout.getVisibility() != View.VISIBLE) {
            playerLayout.setVisibility(View.VISIBLE);
            if (provisional && AppUtils.getPrefBoolean(this, "ANIMACIONES", true)) {
                // Scales the height from 0 to full with the pivot at the bottom centre, so the bar
                // grows upward over 200 ms; fillAfter keeps it at full size afterwards.
                ScaleAnimation scale = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                scale.setFillEnabled(true);
                scale.setFillAfter(true);
                scale.setDuration(200);
                playerLayout.startAnimation(scale);
            }
        }

        if (playerImage != null && image != null) {
            // Shows the placeholder logo first and cancels any earlier logo request, so only the
            // newest image request is pending.
            playerImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_logo));

            if (logoRequest != null) {
                logoRequest.cancel();
                logoRequest = null;
            }

            (logoRequest = Ion.with(this).load(image).asBitmap()).setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    // If the download fails, the placeholder logo stays in place.
                    if (e != null) {
                        return;
                    }
                    playerImage.setImageBitmap(result);
                }
            });
        }

        if (playerTitle != null && title != null) {
            playerTitle.setText(title);
        }
        if (currentTime != null && current != null) {
            currentTime.setText(current);
        }
        if (totalTime != null && total != null) {
            totalTime.setText(total);
        }
    }

    /**
     * Receives MediaService state changes once onServiceConnected registers it. Each callback sets
     * the play/pause icon, the seek bar and the times, and starts or stops the progress ticks.
     */
    private class MediaListener implements PlaybackListener
    {
        @Override
        public void onPlaying()
        {
            // The duration is read here because it is known once playback starts; it becomes the
            // seek bar's maximum in milliseconds.
            int durationTime = MediaService.getDuration();
            String duration = DateUtils.formatElapsedTime(durationTime / 1000);
            if (playPauseIcon != null && pauseDrawable != null) {
                playPauseIcon.setImageDrawable(pauseDrawable);
            }
            if (playerSeekBar != null) {
                playerSeekBar.setEnabled(true);
                playerSeekBar.setMax(durationTime);
                playerSeekBar.getThumb().setColorFilter(AppUtils.resolveColor(ActiGrabaciones.this, ThemeColor.acent), PorterDuff.Mode.SRC_ATOP);
            }
            if (totalTime != null) {
                totalTime.setText(duration);
            }
            startProgressUpdates();
        }

        @Override
        public void onPaused() {
            if (playPauseIcon != null && playDrawable != null) {
                playPauseIcon.setImageDrawable(playDrawable);
            }
            if (playerSeekBar != null) {
                // Disables the bar and resets it to 0; if the thumb was elsewhere,
                // onProgressChanged then shows "00:00".
                playerSeekBar.setEnabled(false);
                playerSeekBar.setProgress(0);
                playerSeekBar.getThumb().setColorFilter(AppUtils.resolveColor(ActiGrabaciones.this, ThemeColor.grisMedio), PorterDuff.Mode.SRC_ATOP);
            }
            stopProgressUpdates();
        }

        @Override
        public void onStopped() {
            if (playPauseIcon != null && playDrawable != null) {
                playPauseIcon.setImageDrawable(playDrawable);
            }
            if (playerSeekBar != null) {
                playerSeekBar.setProgress(0);
            }
            if (totalTime != null) {
                totalTime.setText(emptyTime);
            }
            // Rewinds the service so that the next play starts from the beginning.
            MediaService.seekTo(0);
            stopProgressUpdates();
        }

        @Override
        public void onError() {
            Toast.makeText(ActiGrabaciones.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            if (playPauseIcon != null && playDrawable != null) {
                playPauseIcon.setImageDrawable(playDrawable);
            }
            if (playerSeekBar != null) {
                playerSeekBar.setEnabled(false);
                playerSeekBar.getThumb().setColorFilter(AppUtils.resolveColor(ActiGrabaciones.this, ThemeColor.grisMedio), PorterDuff.Mode.SRC_ATOP);
            }
            // Rewinds the service as in onStopped, and leaves the seek bar disabled and grey until
            // onPlaying enables it again.
            MediaService.seekTo(0);
            stopProgressUpdates();
        }

        @Override
        public void onCloseRequested()
        {
            // The service asked for the player to close, so this screen closes too.
            finish();
        }

        @Override
        public void onReset() {
            if (playPauseIcon != null) {
                playPauseIcon.setImageDrawable(playDrawable);
            }
            stopProgressUpdates();
        }
    }

    /**
     * Shows a track the user has just picked; the true flag lets updateNowPlaying animate the bar
     * in.
     */
    void showNowPlaying(String image, String title, String current, String total)
    {
        updateNowPlaying(image, title, current, total, true);
    }

    private void fetchRecordings(String recordingUrl)
    {
        // A null or malformed URL sets error 18 and shows it without any network call.
        if (recordingUrl == null || !AppUtils.matchesKind(recordingUrl, ValidationType.url))
        {
            errorCode = 18;
            errorMessage = null;
            showMessage(true, errorCode, errorMessage);
            return;
        }
        if (loadRequest != null)
        {
            // A download already in progress makes repeated retries do nothing instead of starting
            // parallel requests.
            if (!loadRequest.isDone() && !loadRequest.isCancelled())
            {
                return;
            }
        }
        if (centerContent != null)
        {
            if (centerContent.getVisibility() == View.VISIBLE)
            {
                centerContent.setVisibility(View.INVISIBLE);
            }
        }
        if (loadingWheel != null)
        {
            if (loadingWheel.getVisibility() != View.VISIBLE)
            {
                loadingWheel.setVisibility(View.VISIBLE);
            }
        }

        (loadRequest = Ion.with(this).load(recordingUrl).noCache()
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (loadingWheel != null) {
                            if (loadingWheel.getVisibility() != View.VISIBLE) {
                                // For example, 512 of 2048 bytes gives 25, which is below 100, so
                                // the spinner is shown again if it had been hidden.
                                int percentage = (int)((float)downloaded / (float)total * 100);
                                if (percentage < 100) {
                                    loadingWheel.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }).setHandler(handler)
                .asJsonArray())
                .setCallback(new FutureCallback<JsonArray>()
                {
                    @Override
                    public void onCompleted(Exception error, JsonArray result)
                    {
                        // Clears loadRequest first, so a retry is allowed whatever the outcome.
                        cancelFetch();

                        if (error != null)
                        {
                            // A network or JSON failure shows error 1, followed by the exception
                            // message.
                            errorCode = 1;
                            errorMessage = ": " + error.getMessage();
                            showMessage(true, errorCode, errorMessage);

                            error.printStackTrace();
                        } else {
                            // Kept before parsing, so that onSaveInstanceState can store it even
                            // if parsing later shows an error.
                            lastParsed = result;
                            parseRecordings(result);
                        }
                    }
                });
    }

    void cancelFetch()
    {
        if (loadRequest != null)
        {
            loadRequest.cancel();
            loadRequest = null;
        }
    }

    /**
     * Rebuilds items from the array. It inserts a HeaderItem each time the date changes, then adds
     * a RecordingItem for every record, and finally shows either the list or error 1.
     */
    void parseRecordings(JsonArray result)
    {
        try
        {
            if (items != null) {
                items.clear();
            }
            // Resetting lastDate means the first record with a date always opens with a header.
            lastDate = "";

            for (int i = 0; i < result.size(); i++)
            {
                JsonObject object = result.get(i).getAsJsonObject();
                boolean thisHasNewDate = false;

                if (object.has("ident"))
                {
                    if (!object.get("ident").isJsonNull() && !object.get("ident").getAsString().trim().isEmpty())
                    {
                        identifier = object.get("ident").getAsString().trim();
                    }
                }
                if (object.has("fecha_raw"))
                {
                    if (!object.get("fecha_raw").isJsonNull() && !object.get("fecha_raw").getAsString().trim().isEmpty())
                    {
                        rawDate = object.get("fecha_raw").getAsString().trim();
                    }
                }
                if (object.has("nombre"))
                {
                    if (!object.get("nombre").isJsonNull() && !object.get("nombre").getAsString().trim().isEmpty())
                    {
                        // Turns the HTML entities for Spanish accented letters into the letters
                        // themselves; for example "Canci&oacute;n" becomes "Canción".
                        recordingName = object.get("nombre").getAsString()
                                .replace("&aacute;", "á")
                                .replace("&Aacute;", "Á")
                                .replace("&eacute;", "é")
                                .replace("&Eacute;", "É")
                                .replace("&iacute;", "í")
                                .replace("&Iacute;", "Í")
                                .replace("&oacute;", "ó")
                                .replace("&Oacute;", "Ó")
                                .replace("&uacute;", "ú")
                                .replace("&Uacute;", "Ú")
                                .replace("&ntilde;", "ñ")
                                .replace("&Ntilde;", "Ñ")
                                .trim();
                    }
                }
                if (object.has("horario"))
                {
                    if (!object.get("horario").isJsonNull() && !object.get("horario").getAsString().trim().isEmpty())
                    {
                        schedule = object.get("horario").getAsString().trim();
                    }
                }
                if (object.has("stream_rtsp"))
                {
                    if (!object.get("stream_rtsp").isJsonNull() && !object.get("stream_rtsp").getAsString().trim().isEmpty())
                    {
                        streamUrl = object.get("stream_rtsp").getAsString().trim();
                    }
                }

                // Records dated A, A, B give five rows: header A, recording, recording, header B,
                // recording.
                if (rawDate != null && !rawDate.equals(lastDate)) {
                    thisHasNewDate = true;
                }

                // A date header is inserted whenever the date changes
                if (thisHasNewDate) {
                    items.add(new HeaderItem(rawDate));
                    lastDate = rawDate;
                }

                // The id joins the outlet and record ids; for example outlet "7" and ident "42"
                // give "7-42", the value onItemClick compares with nowPlaying.id.
                items.add(new RecordingItem(mediaId + "-" + identifier, recordingName, rawDate, schedule, streamUrl, imageUrl, thisHasNewDate));
            }

            // The spinner is hidden even when nothing was added, so an empty result ends on the
            // error panel rather than the spinner.
            if (loadingWheel != null)
            {
                loadingWheel.setVisibility(View.INVISIBLE);
            }

            // An empty array adds no rows and is shown as error 1 followed by the text for code
            // 19.
            if (items.size() == 0)
            {
                errorCode = 1;
                errorMessage = ": " + AppUtils.getErrorMessage(this, 19);
                showMessage(true, errorCode, errorMessage);
            } else {
                adapter.notifyDataSetChanged();
                showList();
            }
        } catch(Exception e) {
            errorCode = 1;

            // A Gson cast error from a JSON null is shown with the text for code 19; any other
            // failure shows its own message.
            if (e.getMessage().trim().equals("com.google.gson.JsonNull cannot be cast to com.google.gson.JsonArray")) {
                errorMessage = ": " + AppUtils.getErrorMessage(this, 19);
            } else {
                errorMessage = ": " + e.getMessage();
            }

            showMessage(true, errorCode, errorMessage);

            e.printStackTrace();
        }
    }

    /**
     * Hides only the error panel; parseRecordings has already hidden the spinner.
     */
    void showList()
    {
        showMessage(false, 0, null);
    }

    /**
     * With show true, it marks the error, hides the spinner, reveals the centre panel with the
     * retry button and sets its text. With show false, it only hides the panel.
     */
    void showMessage(boolean show, int error, String optionalMessage)
    {
        if (show)
        {
            hasError = true;

            if (loadingWheel != null)
            {
                if (loadingWheel.getVisibility() == View.VISIBLE)
                {
                    loadingWheel.setVisibility(View.INVISIBLE);
                }
            }
            if (centerContent != null)
            {
                if (centerContent.getVisibility() == View.INVISIBLE)
                {
                    centerContent.setVisibility(View.VISIBLE);
                }
            }

            // The text is built from the text for the code followed by the optional suffix, for
            // example the text for code 1 plus ": timeout". A code of 0 leaves the previous text
            // as it was.
            if (error != 0)
            {
                String errorMsg = AppUtils.getErrorMessage(this, error);
                String optionalMsg = "";
                if (optionalMessage != null)
                {
                    if (!optionalMessage.trim().isEmpty())
                    {
                        optionalMsg = optionalMessage;
                    }
                }
                String fullMessage = errorMsg + optionalMsg;
                if (centerText != null)
                {
                    centerText.setText(fullMessage);
                }
            }
        } else {
            hasError = false;

            if (centerContent != null)
            {
                if (centerContent.getVisibility() == View.VISIBLE)
                {
                    centerContent.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * One shared instance posted on each tick, so every tick runs the same updateProgress call on
     * the main thread.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            // The cast assumes MediaService returns its own MediaBinder, which holds only for a
            // service in the same process.
            MediaService.MediaBinder binder = (MediaService.MediaBinder) service;
            MediaService mediaService = binder.getService();
            isServiceBound = true;
            // From this point, MediaListener receives the service's playback changes for this
            // screen.
            mediaService.setPlaybackListener(mediaListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            isServiceBound = false;
        }
    };

    /**
     * A position of 0 or less leaves the seek bar where it is.
     */
    private void updateProgress() {
        int position = MediaService.getPosition();
        if (position > 0) {
            if (playerSeekBar != null) {
                playerSeekBar.setProgress(position);
            }
        }
    }

    private void startProgressUpdates() {
        // Cancels any earlier tick first, so that only one repeating task runs at a time.
        stopProgressUpdates();
        if (!scheduler.isShutdown()) {
            // The first tick comes after 100 ms and then one every 1000 ms. Each tick runs on the
            // scheduler thread and posts to mainHandler, because views may only be touched on the
            // main thread. Skipping the schedule after shutdown avoids the
            // RejectedExecutionException that scheduleAtFixedRate throws then.
            progressTask = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(progressUpdater);
                }
            }, 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    private void stopProgressUpdates() {
        if (progressTask != null) {
            // cancel(false) lets a tick that is already running finish. The field keeps the
            // cancelled task, so calling this again does no harm.
            progressTask.cancel(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (logoRequest != null) {
            logoRequest.cancel();
            logoRequest = null;
        }
        // Ends the tick thread; any later startProgressUpdates call sees isShutdown and schedules
        // nothing.
        scheduler.shutdown();
        super.onDestroy();
    }
}
