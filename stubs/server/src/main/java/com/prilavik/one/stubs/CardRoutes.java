package com.prilavik.one.stubs;

/** The stand-in server's paths for cards, streams, favourites, execute/method, metrics. */
final class CardRoutes {
    private CardRoutes() {}

    static void register(StubServer s) {
    }
}
