/*
 * Starts RecoveryService once the device reports that boot has completed. onReceive needs a
 * non-null context, returns early for a null intent or a null action, and ignores every action
 * other than boot completed.
 */
package com.dorsazo.server_recovery;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Intrinsics.checkNotNullParameter(context, "context");
		String _tmp = null;
		if (intent != null) {
			_tmp = intent.getAction();
		}
		if (_tmp == null) {
			return;
		} else {
			String _action = _tmp;
			if (!Intrinsics.areEqual(_action, Intent.ACTION_BOOT_COMPLETED)) {
				return;
			}
		}
		context.startService(new Intent(context, RecoveryService.class));
	}
}
