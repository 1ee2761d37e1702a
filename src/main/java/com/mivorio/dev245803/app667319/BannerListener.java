package com.mivorio.dev245803.app667319;

/**
 * Receives a banner's events; Banner holds one but calls it for none yet.
 */
public interface BannerListener
{
}
