// Stand-in of the hybrid host's (DCloud) application class for this project: the app's
// Application (MyApp) extends it; the host adds nothing that this project uses.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
