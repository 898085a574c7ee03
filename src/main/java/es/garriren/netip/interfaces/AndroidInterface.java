/*
 * Declares what a host screen exposes to callers: its main layout and context, running work on the
 * UI thread, and applying a DataConnection condition.
 */
package es.garriren.netip.interfaces;

import android.content.Context;
import android.view.View;

import es.garriren.netip.service_tasks.server_actions.DataConnection;

public interface AndroidInterface {
    View getMainLayout();
    void runOnUiThread(final Runnable action);
    void applyNsignCondition(final DataConnection dataConnection);
    Context getContext();
}
