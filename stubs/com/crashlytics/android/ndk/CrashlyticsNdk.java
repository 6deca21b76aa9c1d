// Stand-in for Crashlytics' native-crash kit (not served), handed to Fabric.with.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
