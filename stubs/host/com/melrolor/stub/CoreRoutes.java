package com.melrolor.stub;

/** Stand-in server routes (see StubServer). */
final class CoreRoutes {
    private CoreRoutes() {}

    static void register(StubServer s) {
    }
}
