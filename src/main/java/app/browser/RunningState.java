/*
 * Bridge state for a running bridge, holding the ProxyInfo it runs with; equality, hash and text
 * all come from that info.
 */
package app.browser;

import java.util.Objects;

public final class RunningState extends BridgeState {
   public final ProxyInfo info;

   public RunningState(ProxyInfo info) {
      this.info = info;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof RunningState)) {
         return false;
      }
      RunningState state = (RunningState) other;
      // Two running states are equal exactly when their ProxyInfo values are equal.
      return Objects.equals(this.info, state.info);
   }

   @Override
   public final int hashCode() {
      return this.info.hashCode();
   }

   @Override
   public final String toString() {
      return "Running(info=" + this.info + ")";
   }
}
