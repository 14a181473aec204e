package com.melrolor.stub;

/** Stand-in server routes (see StubServer). */
final class HostRoutes {
    private HostRoutes() {}

    static void register(StubServer s) {
    }
}
