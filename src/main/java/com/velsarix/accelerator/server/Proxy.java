package com.velsarix.accelerator.server;

import com.velsarix.accelerator.cache.Settings;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Forwards each request to the configured host over HTTPS, keeping its path and query.
 */
public class Proxy extends ProxyServlet
{

    private final transient Settings settings = new Settings();
    private static final long serialVersionUID = 1L;

    @Override
    protected URI rewriteURI(HttpServletRequest request)
    {
        final String path = request.getRequestURI();
        final String query = request.getQueryString();
        // "?" is added only when a query exists.
        return URI.create("https://" + settings.getHostname() + path + (query == null ? "" : "?" + query));
    }

    @Override
    protected HttpClient newHttpClient()
    {
        // the JVM's trust store, and the host checked against its certificate;
        // TLS 1.2, since this Jetty's client predates TLS 1.3 and drops some of its handshakes
        final SslContextFactory sslContextFactory = new SslContextFactory();
        sslContextFactory.setEndpointIdentificationAlgorithm("HTTPS");
        sslContextFactory.addExcludeProtocols("TLSv1.3");
        return new HttpClient(sslContextFactory);
    }

}
