package com.quasaren.mclient.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the host: lets the framework's own TabHost run, as on a device. Robolectric's stand-in for it
 * never puts tab contents on the screen, so ActivityViewForm's tabs would show nothing.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {
}
