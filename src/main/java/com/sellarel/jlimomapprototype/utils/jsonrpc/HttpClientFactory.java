package com.sellarel.jlimomapprototype.utils.jsonrpc;

import com.sellarel.jlimomapprototype.utils.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds Apache HTTP clients with the given timeouts.
 */
public class HttpClientFactory {

    public static final String TAG = HttpClientFactory.class.getCanonicalName();

    private HttpClientFactory() {
    }

    /**
     * @param connectionTimeout [msec], 0 waits without limit
     * @param socketTimeout     read timeout [msec], 0 waits without limit
     * @param httpPort          port used for http URLs that name none; 0 keeps 80
     * @param httpsPort         port used for https URLs that name none; 0 keeps 443
     * @param debug             logs the settings of the new client
     */
    public static HttpClient getNewHttpClient(int connectionTimeout, int socketTimeout, int httpPort, int httpsPort, boolean debug) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);

        if (debug) {
            Logger.print(TAG, "new HttpClient: connectionTimeout=" + connectionTimeout + ", socketTimeout=" + socketTimeout
                    + ", httpPort=" + httpPort + ", httpsPort=" + httpsPort);
        }

        if (httpPort <= 0 && httpsPort <= 0) {
            // The client's own connection manager, with the standard ports.
            return new DefaultHttpClient(params);
        }

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", httpPort > 0 ? httpPort : 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", httpsPort > 0 ? httpsPort : 443, SSLSocketFactory.getSocketFactory()));
        ClientConnectionManager manager = new PoolingClientConnectionManager(registry);
        return new DefaultHttpClient(manager, params);
    }
}
