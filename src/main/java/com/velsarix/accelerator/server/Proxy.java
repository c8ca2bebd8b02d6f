package com.velsarix.accelerator.server;

import com.velsarix.accelerator.cache.Settings;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.proxy.ProxyServlet;

public class Proxy extends ProxyServlet
{

    private final transient Settings settings = new Settings();
    private static final long serialVersionUID = 1L;

    @Override
    protected URI rewriteURI(HttpServletRequest request)
    {
        final String path = request.getRequestURI();
        return URI.create("http://" + settings.getHostname() + path + "?" + request.getQueryString());
    }

}
