/*
 * Bridge state that carries the reason the bridge failed; two failures are equal when their
 * reasons match.
 */
package app.browser;

import java.util.Objects;

public final class FailedState extends BridgeState {
   public final String reason;

   public FailedState(String why) {
      super();
      this.reason = why;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof FailedState)) {
         return false;
      }
      FailedState state = (FailedState) other;
      return Objects.equals(this.reason, state.reason);
   }

   @Override
   public final int hashCode() {
      // Hashes the reason alone, matching equals, which compares only that field.
      return this.reason.hashCode();
   }

   @Override
   public final String toString() {
      return "Failed(why=" + this.reason + ")";
   }
}
