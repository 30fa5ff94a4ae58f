package eu.evmenia.optima;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
}
