package com.brabefen.arktube;

public final class BuildConfig {
}
