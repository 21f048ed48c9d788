/*
 * Lists the media kinds: static image, GIF, video and audio.
 */
package app.media;

public enum MediaType2 {
    STATIC_IMAGE,
    GIF,
    VIDEO,
    AUDIO,
}
