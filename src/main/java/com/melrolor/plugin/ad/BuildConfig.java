package com.melrolor.plugin.ad;

public final class BuildConfig {
}
