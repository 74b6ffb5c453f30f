package app.browser;

import android.view.View;

import kotlin.jvm.functions.Function0;

// Click listener that runs its action; mode 0 calls it directly, any other mode calls it as a PiecesTask.
public final class ClickListener implements View.OnClickListener {
   public final int mode;
   public final Function0 action;

   /**
    * Argument order is action first, then mode.
    */
   public ClickListener(Function0 action, int mode) {
      this.mode = mode;
      this.action = action;
   }

   @Override
   public final void onClick(View view) {
      switch (mode) {
      case 0:
         action.invoke();
         return;
      default:
         ((PiecesTask) action).invoke();
         return;
      }
   }
}
