package com.melrolor.stub;

/** Stand-in server routes (see StubServer). */
final class PluginRoutes {
    private PluginRoutes() {}

    static void register(StubServer s) {
    }
}
