package net.mivorio.dev24266.app205691;

/**
 * Whether the audio service holds the audio focus.
 */
public enum AudioFocus {
    NoFocus,
    Focused
}
