/*
 * Immutable description of a started bridge endpoint: listen host, port, credentials, a list of
 * zone names and a check page URL. ProxyStartTask builds it from the bridge's start reply, and
 * RunningState wraps it.
 */
package app.browser;

import java.util.List;
import java.util.Objects;

public final class ProxyInfo {
   public final String host;
   public final int port;
   public final String user;
   public final String pass;
   /**
    * Zone names from the start reply, or the saved bypass list when the reply has no zones array.
    */
   public final List zones;
   public final String checkUrl;

   public ProxyInfo(String host, int port, String user, String pass, List zones, String checkUrl) {
      this.host = host;
      this.port = port;
      this.user = user;
      this.pass = pass;
      this.zones = zones;
      this.checkUrl = checkUrl;
   }

   /**
    * Equality covers all six fields; zones compare through List.equals, so the same names in a
    * different order make two values unequal.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof ProxyInfo)) {
         return false;
      }
      ProxyInfo info = (ProxyInfo) other;
      if (!Objects.equals(this.host, info.host)) {
         return false;
      }
      if (this.port != info.port) {
         return false;
      }
      if (!Objects.equals(this.user, info.user)) {
         return false;
      }
      if (!Objects.equals(this.pass, info.pass)) {
         return false;
      }
      if (!Objects.equals(this.zones, info.zones)) {
         return false;
      }
      return Objects.equals(this.checkUrl, info.checkUrl);
   }

   /**
    * Combines the six fields with multiplier 31 in equals order, so equal values hash alike.
    */
   @Override
   public final int hashCode() {
      return ((((this.host.hashCode() * 31 + Integer.hashCode(this.port)) * 31 + this.user.hashCode()) * 31 + this.pass.hashCode()) * 31 + this.zones.hashCode()) * 31 + this.checkUrl.hashCode();
   }

   @Override
   public final String toString() {
      return "Info(host=" + this.host + ", port=" + this.port + ", user=" + this.user + ", pass=" + this.pass + ", zones=" + this.zones + ", checkUrl=" + this.checkUrl + ")";
   }
}
