// Stand-in for the display that a device gives every activity: Robolectric's activities get a base
// context that is not associated with a display, so Context.getDisplay() (API 30+) throws there.
// This shadow answers with the default display, as an activity's context does on a device.
package com.pellania.audiotrimmer.host;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class DisplayShadow extends ShadowContextImpl {
    @RealObject private Context context;

    @Implementation
    protected Display getDisplay() {
        return context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
    }
}
