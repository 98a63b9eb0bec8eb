package com.prilavik.one.stubs;

/** The stand-in server's paths for sign-in, token refresh, terms. */
final class AccountRoutes {
    private AccountRoutes() {}

    static void register(StubServer s) {
    }
}
