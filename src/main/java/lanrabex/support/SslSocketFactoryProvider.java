/*
 * Supplies an SSLSocketFactory from a possibly null default, and may itself return null.
 */
package lanrabex.support;

import androidx.annotation.Nullable;

import javax.net.ssl.SSLSocketFactory;

public interface SslSocketFactoryProvider {

    @Nullable
    SSLSocketFactory getSSLFactory(@Nullable SSLSocketFactory defaultFactory);
}
