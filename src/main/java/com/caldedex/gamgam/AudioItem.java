/*
 * Holds one track's title, path, description and track type, all public and filled by the
 * constructor.
 */
package com.caldedex.gamgam;

/** One track of a playlist. */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String trackType;

    AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
