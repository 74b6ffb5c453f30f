package app.browser;

import androidx.webkit.ProfileStore;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;

// Mode 0 hands a bridge state to every registered listener; any other mode deletes the named WebView profile, ignoring errors.
public final class EventTask implements Runnable {
   public final int mode;
   public final Object arg;

   public EventTask(int mode, Object arg) {
      this.mode = mode;
      this.arg = arg;
   }

   @Override
   public final void run() {
      switch (mode) {
      case 0: {
         // Listeners run over a copy of the queue, so one may register or unregister during
         // dispatch.
         Iterator iterator = new ArrayList<>(ProxyManager.queue).iterator();
         while (iterator.hasNext()) {
            ((Function1) iterator.next()).invoke((BridgeState) arg);
         }
         return;
      }
      default: {
         String name = (String) arg;
         try {
            // Any failure is swallowed, so this mode never throws.
            ProfileStore.getInstance().deleteProfile(name);
         } catch (Throwable e) {
         }
         return;
      }
      }
   }
}
