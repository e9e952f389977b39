/*
 * On every broadcast, fetches the shared CommandObservable from ObservableHub, sends it the
 * network_state_changed command, and then calls flush on it.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.util.observable.CommandObservable;

import hub.ObservableHub;

/** 网络变化时通知游戏命令处理 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CommandObservable observable = (CommandObservable) ObservableHub.getInstance()
                .getObservable(CommandObservable.class);
        observable.sendCommand("gamecity://command?cmd=network_state_changed");
        observable.flush();
    }
}
