// Stand-in for the system's side of Activity.startActivityIfNeeded: Robolectric hands that call to
// a do-nothing ActivityTaskManager, so the activity is neither started nor recorded. Here it is
// started as startActivity starts it (recorded for getNextStartedActivity), as it is when needed.
package com.pellania.audiotrimmer.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class StartIfNeededShadow extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        activity.startActivity(intent, options);
        return true;
    }
}
