// Stand-in of the hybrid host's (DCloud) web view handle for this project: the page a plug-in
// call came from. The host implements it; the plug-ins only ask it for the page's Activity.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {

    /** The Activity that shows the page. */
    Activity getActivity();

    /** The page's context (its Activity). */
    Context getContext();
}
