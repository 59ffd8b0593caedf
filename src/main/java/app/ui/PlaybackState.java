/*
 * Static volatile fields let one thread publish playback and level values that EqualizerView reads
 * on another thread. Both levels start at -120 dB until written, and isPlaying just returns
 * playing.
 */
package app.ui;

/**
 * State of the app's audio output, read by EqualizerView. The audio engine that writes it is not
 * part of this project.
 */
public final class PlaybackState {
    /** Run by the audio engine when the levels change. */
    public static volatile Runnable levelListener;
    public static volatile boolean playing;
    public static volatile float outputLevelDb = -120.0F;
    public static volatile float analyzerLevelDb = -120.0F;
    public static volatile long analyzerUpdatedAt;

    private PlaybackState() {}

    public static boolean isPlaying() {
        return playing;
    }
}
