/*
 * Robolectric tests of ActiVideo's playback screen. Each test builds the activity through open(),
 * which passes an optional URL_VIDEO extra, then inspects or drives the VideoView's shadow. The
 * tests check the tokenised stream URI, the toast-and-finish path on error and on completion,
 * starting once prepared, and that a missing URL sets no URI.
 */
package com.renvenex.romance;

import static com.renvenex.romance.TestHost.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * When url is null no extra is added. setup() runs the activity through create, start and
     * resume before it is returned.
     */
    private static ActiVideo open(String url) {
        Intent intent = new Intent(TestHost.app(), ActiVideo.class);
        if (url != null) intent.putExtra("URL_VIDEO", url);
        return Robolectric.buildActivity(ActiVideo.class, intent).setup().get();
    }

    private static ShadowVideoView video(ActiVideo screen) {
        return shadowOf((VideoView) screen.findViewById(R.id.videov));
    }

    @Test
    public void streamPlaysWithTheToken() {
        ActiVideo screen = open(BASE + "/vivo.mp3");
        // Pattern.quote makes the dots and slashes of the base URL literal, so only k (64
        // lowercase hex digits) and a numeric exp may vary.
        assertTrue(video(screen).getVideoURIString().matches(
                java.util.regex.Pattern.quote(BASE + "/vivo.mp3?k=") + "[0-9a-f]{64}&exp=[0-9]+"));
    }

    @Test
    public void errorAndEndShowAToastAndFinish() {
        ActiVideo failing = open(BASE + "/vivo.mp3");
        // The shadow's stored listener is called directly with a null player, error code 1 and
        // extra 0.
        video(failing).getOnErrorListener().onError(null, 1, 0);
        assertEquals(failing.getString(R.string.error_video), ShadowToast.getTextOfLatestToast());
        assertTrue(failing.isFinishing());

        // A fresh activity is built so that the latest toast and finishing state come only from
        // the completion path.
        ActiVideo ended = open(BASE + "/vivo.mp3");
        video(ended).getOnCompletionListener().onCompletion(null);
        assertEquals(ended.getString(R.string.final_archivo_msj), ShadowToast.getTextOfLatestToast());
        assertTrue(ended.isFinishing());
    }

    @Test
    public void preparedVideoStartsOnTheMainThread() {
        ActiVideo screen = open(BASE + "/vivo.mp3");
        video(screen).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video(screen).getCurrentVideoState());
    }

    @Test
    public void missingUrlPlaysNothing() {
        assertNull(video(open(null)).getVideoURIString());
    }
}
