package com.evrotro.app.modules.firmware.net;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * 连接URL的核心公共方法类
 */
abstract public class HttpConnector {

    
    /**
     * 打开HTTPS连接
     */
    abstract protected HttpsURLConnection openHttpsConnection(String httpUrl) throws IOException;
    
    
    /**
     * 创造SSLSocketFactory实例
     */
    abstract protected SSLSocketFactory createSslSocketFactory();
    
    
    /**
     * 打开GET请求的HTTP连接
     */
    abstract protected HttpURLConnection openGetConnection(String httpUrl) throws IOException;
    
    
    /**
     * 打开POST请求的HTTP连接
     */
    abstract protected HttpURLConnection openPostConnection(String httpUrl) throws IOException;
}
