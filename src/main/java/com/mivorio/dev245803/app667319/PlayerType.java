/*
 * A two-constant enum that an episode screen consults to pick its playback path.
 */
package com.mivorio.dev245803.app667319;

/**
 * How an episode screen plays a remote track: STREAM plays it from its URL, DOWNLOAD fetches it
 * into the cache first. The names are the values of the DEFAULT_PLAY_MODE ListPreference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
