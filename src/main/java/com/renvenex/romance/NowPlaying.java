package com.renvenex.romance;

/**
 * The recording that was last sent to MediaService from the recordings list.
 */
class NowPlaying {
    String id;
    String title;
    String imageUrl;

    NowPlaying(String id, String title, String imageUrl) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
    }
}
