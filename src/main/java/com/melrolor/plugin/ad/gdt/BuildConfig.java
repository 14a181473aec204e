package com.melrolor.plugin.ad.gdt;

public final class BuildConfig {
}
