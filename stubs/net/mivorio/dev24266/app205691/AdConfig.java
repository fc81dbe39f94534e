/*
 * Stand-in for the ad service's configuration: the placements that screens ask the ad loader for.
 */
package net.mivorio.dev24266.app205691;

public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT,
        BANNER
    }
}
