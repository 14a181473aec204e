package com.melrolor.stub;

/** Stand-in server routes (see StubServer). */
final class CentreRoutes {
    private CentreRoutes() {}

    static void register(StubServer s) {
    }
}
