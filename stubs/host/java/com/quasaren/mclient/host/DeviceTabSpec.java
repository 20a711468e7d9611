package com.quasaren.mclient.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Part of the host: the framework's own TabHost.TabSpec runs, as on a device (see DeviceTabHost). */
@Implements(TabHost.TabSpec.class)
public class DeviceTabSpec {
}
