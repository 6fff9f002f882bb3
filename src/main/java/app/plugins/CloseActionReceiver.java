/*
 * Receives broadcasts for two uses, chosen by `kind`. Kind 0 finishes the WebViewActivity held in
 * target, but only for the "close action" broadcast that PluginCallHandler's default branch sends.
 * Any other kind calls h() on a c4.f_2 target for every broadcast it receives.
 */
package app.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugins.urllauncher.WebViewActivity;

public final class CloseActionReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public CloseActionReceiver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) this.target).finish();
                    return;
                }
                // Broadcasts with any other action are ignored, and the activity stays open.
                return;
            default:
                ((c4.f_2) this.target).h();
                return;
        }
    }
}
