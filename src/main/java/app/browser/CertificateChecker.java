/*
 * X509TrustManager for one host that hands server-certificate decisions to the core. The leaf
 * certificate is DER-encoded, Base64-encoded without line breaks, and sent with the host; any
 * non-empty reply is thrown as the rejection reason. Client certificates are always refused and no
 * issuers are advertised.
 */
package app.browser;

import android.util.Base64;

import com.velvoro.core.lopuxcore.Lopuxcore;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.Intrinsics;

public final class CertificateChecker implements X509TrustManager {
    public final String host;

    public CertificateChecker(String host) {
        this.host = host;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("not a server");
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only the first certificate in the chain is checked; a null or empty chain fails before
        // the core is called.
        X509Certificate x509Certificate = chain != null && chain.length != 0 ? chain[0] : null;
        if (x509Certificate == null) {
            throw new CertificateException("no certificate");
        }
        // The core returns an empty string when it accepts the certificate, otherwise the reason
        String rejection = Lopuxcore.ipvxBrowserAcceptsCertificate(Base64.encodeToString(x509Certificate.getEncoded(), Base64.NO_WRAP), this.host);
        Intrinsics.checkNotNull(rejection);
        if (rejection.length() <= 0) {
            return;
        }
        throw new CertificateException(rejection);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // An empty array lists no accepted certificate authority.
        return new X509Certificate[0];
    }
}
