package net.mivorio.dev24266.app205691;

/**
 * How a podcast player gets its audio: streamed while it plays, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
