package it.alviro.vendite.dev;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only switch to the Owner role: @Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev"). */
@Implements(AppProfile.class)
public class OwnerRole {
    @Implementation
    public static String role() { return AppProfile.OWNER; }
}
