package app.browser;

import java.util.concurrent.Executor;

// Runs each task through ProxyManager's main-thread handler.
public final class MainThreadExecutor implements Executor {
   @Override
   public final void execute(Runnable command) {
      // Tasks run in posting order on that handler's thread, never inline on the caller's thread.
      ProxyManager.mainHandler.post(command);
   }
}
