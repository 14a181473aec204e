package com.melrolor.stub;

/** Stand-in server routes (see StubServer). */
final class WindowRoutes {
    private WindowRoutes() {}

    static void register(StubServer s) {
    }
}
