package com.melrolor.plugin.ad.uc;

public final class R {
    private R() {}

}
