package com.prilavik.one.stubs;

/** The stand-in server's paths for profiles, profile settings, uploads. */
final class ProfileRoutes {
    private ProfileRoutes() {}

    static void register(StubServer s) {
    }
}
