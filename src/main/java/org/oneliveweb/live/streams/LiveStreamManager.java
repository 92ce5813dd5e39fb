package org.oneliveweb.live.streams;

/**
 * Manager of live streams, looked up per catalog as the bean "liveStreamManager". It has no
 * behaviour yet.
 */
public class LiveStreamManager
{
}
