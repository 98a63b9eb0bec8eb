package com.prilavik.one.stubs;

/** Registers the paths of every route class on the stand-in server. */
final class Routes {
    private Routes() {}

    static void registerAll(StubServer s) {
        AccountRoutes.register(s);
        CardRoutes.register(s);
        ChatRoutes.register(s);
        ProfileRoutes.register(s);
        PreferenceRoutes.register(s);
        UsageRoutes.register(s);
    }
}
