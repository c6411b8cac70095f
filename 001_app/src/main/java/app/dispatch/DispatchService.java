package app.dispatch;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import app.core.ModuleStub;
import app.core.ServiceBinderProvider;
import app.job.MessageLoop;
import app.runtime.AppGlobals;

public final class DispatchService extends ServiceBinderProvider {
  public final DispatchConfigStore manager;
  public final RemoteCallbackList callbacks;
  public final ModuleStub binder;

  public DispatchService() {
    kotlin.Lazy lazy = DispatchConfigStore.instance;
    manager = DispatchUtils.getInstance();
    callbacks = new RemoteCallbackList();
    binder = new ModuleStub(this);
  }

  @Override
  public IBinder getBinder() {
    return binder;
  }

  @Override
  public void attachContext(Context context) {
    MessageLoop scope = AppGlobals.getMainScope();
    // The work is posted to the main loop rather than run inside attachContext: version changes
    // go to the registered clients from then on.
    scope.post(() -> {
      manager.callbacks.add(new DispatchNotifier(0, this));
      return kotlin.Unit.INSTANCE;
    });
  }
}
