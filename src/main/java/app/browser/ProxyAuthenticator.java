/*
 * Authenticator that answers only proxy challenges from the active bridge. The request must be of
 * PROXY type, on the configured port, and from the configured host, matched by name or by resolved
 * address. It then returns the configured user and password; in every other case it returns null,
 * giving no credentials.
 */
package app.browser;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

import kotlin.jvm.internal.Intrinsics;

public final class ProxyAuthenticator extends Authenticator {
    @Override
    public final PasswordAuthentication getPasswordAuthentication() {
        ProxyInfo activeConfig = ProxyManager.activeConfig();
        // With no active config, no credentials are given to any requester.
        if (activeConfig == null || getRequestorType() != Authenticator.RequestorType.PROXY || getRequestingPort() != activeConfig.port) {
            return null;
        }
        String requestingHost = getRequestingHost();
        String configHost = activeConfig.host;
        if (!Intrinsics.areEqual(requestingHost, configHost)) {
            InetAddress requestingSite = getRequestingSite();
            if (!Intrinsics.areEqual(requestingSite != null ? requestingSite.getHostAddress() : null, configHost)) {
                return null;
            }
        }
        char[] charArray = activeConfig.pass.toCharArray();
        Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
        return new PasswordAuthentication(activeConfig.user, charArray);
    }
}
