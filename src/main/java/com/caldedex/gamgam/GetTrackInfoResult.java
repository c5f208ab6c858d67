/*
 * Reads a track's tags with MediaMetadataRetriever and wraps them for callers. Artist, album and
 * genre are taken as given. Length and bitrate are turned into one readable details string. The
 * result holds null instead of an empty TrackInfo when none of the four fields was found.
 */
package com.caldedex.gamgam;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The track info read for a track: trackInfo is null when the track has no tags. */
public class GetTrackInfoResult {
    public final TrackInfo trackInfo;

    GetTrackInfoResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }

    /** Reads the tags of the file or URL at path; a RuntimeException when it can't be read. */
    static GetTrackInfoResult read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed with the path, so a URL is fetched with no extra
            // request headers.
            retriever.setDataSource(path, new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            List<String> details = new ArrayList<>();
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The duration tag is in milliseconds and is truncated to whole seconds: "215000"
                // gives 215 s, formatted as "3:35". A non-numeric tag throws NumberFormatException
                // out of read.
                long seconds = Long.parseLong(duration) / 1000;
                details.add(String.format("%d:%02d", seconds / 60, seconds % 60));
            }
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The bitrate tag is in bits per second: "128000" gives "128 kbps".
            if (bitrate != null)
                details.add(Long.parseLong(bitrate) / 1000 + " kbps");
            // With both parts present this yields "3:35, 128 kbps". It stays null when neither tag
            // was found, so the tagged check below can rely on null.
            info.details = details.isEmpty() ? null : TextUtils.join(", ", details);
            boolean tagged = info.artist != null || info.album != null || info.genre != null || info.details != null;
            return new GetTrackInfoResult(tagged ? info : null);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
