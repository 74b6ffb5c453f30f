/*
 * Single shared state shown while the bridge starts; its text is "Starting".
 */
package app.browser;

public final class StartingState extends BridgeState {
   public static final StartingState INSTANCE = new StartingState();

   private StartingState() {
   }

   @Override
   public final String toString() {
      return "Starting";
   }
}
