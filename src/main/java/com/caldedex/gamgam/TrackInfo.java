package com.caldedex.gamgam;

/** The tags read from a track; details tell its length and bitrate. */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String details;
}
