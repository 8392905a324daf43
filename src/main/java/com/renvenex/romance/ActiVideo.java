/*
 * Full-screen player that plays the URL passed in the URL_VIDEO extra in a VideoView. onCreate
 * checks the URL, appends a k token and calls setupVideo, which registers this activity as the
 * player listener. From there the MediaPlayer callbacks hide the spinner when rendering starts and
 * close the screen on completion or error.
 */
package com.renvenex.romance;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class ActiVideo extends AppCompatActivity implements MediaPlayer.OnPreparedListener,MediaPlayer.OnInfoListener,MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener{

    private VideoView videoView;
    private ProgressBar progressBar;

    protected void setupVideo(String videoURL){
        // The info listener is registered only above API 16. On API 16 itself, onPrepared hides
        // the spinner instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) videoView.setOnInfoListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.requestFocus();
        Uri video = Uri.parse(videoURL);
        videoView.setVideoURI(video);
        showToast(getString(R.string.demora_msj), Toast.LENGTH_LONG);
    }

    public void showShortToast(String msg){showToast(msg, Toast.LENGTH_SHORT);}

    /**
     * Any length other than LENGTH_SHORT is shown as LENGTH_LONG.
     */
    public void showToast(String msg, int length){Toast.makeText(this, msg, length == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();}

    @Override
    public void onCompletion(MediaPlayer mp) {
        showShortToast(getString(R.string.final_archivo_msj));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.actividad_video);
        videoView = findViewById(R.id.videov);
        progressBar = findViewById(R.id.rueda);
        String urlVideo = getIntent().getStringExtra("URL_VIDEO");
        // A null or invalid URL skips setup. A URL without a query gets ?k=token and one with a
        // query gets &k=token.
        if(urlVideo != null && AppUtils.matchesKind(urlVideo, ValidationType.url))
            setupVideo(urlVideo + (urlVideo.contains("?") ? "&" : "?") + "k=" + AppUtils.generateToken());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showShortToast(getString(R.string.error_video));
        finish();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
            progressBar.setVisibility(VideoView.GONE);
        // Returning false leaves the event marked as unhandled by this listener.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        videoView.start();
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) progressBar.setVisibility(VideoView.GONE);
    }
}
