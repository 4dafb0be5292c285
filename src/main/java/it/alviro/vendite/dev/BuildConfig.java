package it.alviro.vendite.dev;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.alviro.assistant";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "assistant";
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "0.3.37";
    public static final String ALVIRO_PROFILE = "ASSISTANT";
    public static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
}
