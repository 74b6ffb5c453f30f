package app.browser;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Mode 0 publishes the running state for a ProxyInfo; any other mode marks the matching download job cancelled.
public final class ActionTask implements Function0 {
   public final int mode;
   public final Object arg;

   public ActionTask(int mode, Object arg) {
      this.mode = mode;
      this.arg = arg;
   }

   @Override
   public final Object invoke() {
      switch (mode) {
      case 0:
         ProxyManager.setState(new RunningState((ProxyInfo) arg));
         return Unit.INSTANCE;
      default: {
         // The lookup is by row id, so the job stored in `jobs` is the one marked, not necessarily
         // `entry` itself. An unknown id does nothing.
         DownloadEntry entry = (DownloadEntry) arg;
         long rowId = entry.rowId;
         DownloadEntry job = (DownloadEntry) Downloader.jobs.get(rowId);
         if (job != null) {
            job.cancelled = true;
         }
         return Unit.INSTANCE;
      }
      }
   }
}
