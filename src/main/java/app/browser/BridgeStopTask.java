package app.browser;

import com.velvoro.core.lopuxcore.Lopuxcore;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.functions.Function0;

// Mode 0 stops the bridge; any other mode runs every callback in Downloader.pending (over a copy of the list).
public final class BridgeStopTask implements Runnable {
   public final int mode;

   public BridgeStopTask(int mode) {
      this.mode = mode;
   }

   @Override
   public final void run() {
      switch (mode) {
      case 0:
         Lopuxcore.stopIpvxDirect();
         return;
      default: {
         // The loop iterates over a copy, so callbacks may add to or remove from `pending` without
         // a ConcurrentModificationException.
         Iterator iterator = new ArrayList<>(Downloader.pending).iterator();
         while (iterator.hasNext()) {
            ((Function0) iterator.next()).invoke();
         }
         return;
      }
      }
   }
}
