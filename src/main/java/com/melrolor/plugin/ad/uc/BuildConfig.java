package com.melrolor.plugin.ad.uc;

public final class BuildConfig {
}
