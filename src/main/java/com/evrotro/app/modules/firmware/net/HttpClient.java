/*
 * Performs blocking HTTP and HTTPS requests through one lazily created shared instance.
 * downloadFile streams a response body to disk over a POST connection and reports length and
 * progress to an optional DownloadListener. fetchString builds a GET query and reads the whole
 * body as text. openConnection chooses the setup by URL prefix: https URLs get a socket factory
 * built from a certificate bundled in the app's assets, and all other URLs get a plain GET
 * connection. An IOException is printed and turned into a null return.
 */
package com.evrotro.app.modules.firmware.net;

import android.content.Context;

import com.evrotro.app.core.AppContextHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpClient extends HttpConnector{
	
	protected static HttpClient INSTANCE;
	
	private HttpClient() {
	}
	
	/**
	 * Synchronized so that two threads making the first call at once cannot create two instances.
	 */
	public static synchronized HttpClient getInstance(){
		if(INSTANCE == null){
			INSTANCE = new HttpClient();
		}
		return INSTANCE;
	}
	
	
	/**
	 * 不带监听器下载文件的方法
	 */
	public File downloadFile(String httpUrl,final String saveFile){
		return downloadFile(httpUrl, saveFile, null);
	}
	
	/**
	 * 下载文件的方法，将测量后返回所要下载的文件
	 */
	public File downloadFile(String httpUrl,final String saveFile,DownloadListener listener){
		
		int errCode = -1;
        InputStream is = null;
        FileOutputStream fos = null;
        try{
        	// getResponseCode sends the request; any status other than 200 leaves is null, so the
        	// method returns null.
        	HttpURLConnection conn = openPostConnection(httpUrl);
        	if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
        		is = conn.getInputStream();
        	}
        	//检测是否得到输入流
        	if(is!= null){
				
				// getContentLength is -1 when the server sends no length, and that value goes
				// unchanged to onLength and onProgress.
				long length = conn.getContentLength();
				if(listener != null){
					listener.onLength(length);
				}
				// Missing parent directories are created so that FileOutputStream can open the
				// file; saveFile must therefore name a parent directory.
				File file = new File(saveFile);
				String parent  = file.getParent();
				File dir = new File(parent);
				if(!dir.exists()){
					dir.mkdirs();
				}
				fos = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int count;
				long totalCount = 0;
				// Copies the body in 1 KB chunks, calling onProgress after each one; for example,
				// a 2500-byte body reports 1024, then 2048, then 2500.
				while ((count = is.read(buf)) != -1) {
					fos.write(buf, 0, count);
					totalCount += count;
					if(listener != null){
						listener.onProgress(length, totalCount);
					}
				}
				
				fos.flush();
			   // The listener is not told of completion here; callers judge success from the
			   // returned File.
			   return file;
				
			// 未得到输入流
        	}
        	return null;
      
        }catch(IOException ioe){
        	ioe.printStackTrace();
        	return null;
        }finally{
        	try{
        		if(fos != null){
        			fos.close();
        		}
        		if(is != null){
        			is.close();
        		}
        	}catch(IOException e){
        		e.printStackTrace();
        	}
        }
	}
	
	
	/**
	 * 用GET请求获得网页中内容的方法
	 */
	public String fetchString(String httpUrl, RequestParam... params){
		// The first pair follows '?' and later pairs are joined with '&'; for example, keys a and
		// b with values 1 and 2 give url?a=1&b=2.
		StringBuilder url = new StringBuilder();
		url.append(httpUrl);
		if(params != null && params.length > 0){
			url.append("?");
			int queryStart = url.length();
			for(RequestParam param : params){
				if(url.length() > queryStart){
					url.append("&");
				}
				url.append(param.getKey()).append("=").append(param.getValue());
			}
		}
		String result = null;
		BufferedReader reader = null;
		try{
			HttpURLConnection connection = openConnection(url.toString());
			connection.connect();
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
				reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(),"UTF-8"));
				StringBuilder buf = new StringBuilder();
				String line;
				// readLine strips line endings, so a multi-line body comes back as one joined
				// string.
				while ((line = reader.readLine()) != null){
					buf.append(line);
				}
				result = buf.toString();
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}finally{
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		// Null when the status is not 200 or an IOException occurred; an empty body gives an empty
		// string.
		return result;
	}

	
	
	/**
	 * Sends GET with 30 s connect and read timeouts and installs a socket factory that is built
	 * again on each call. The cast needs an https URL, which openConnection ensures with its
	 * prefix check.
	 */
	@Override
	protected HttpsURLConnection openHttpsConnection(String httpUrl) throws IOException {
		URL url = new URL(httpUrl);
		HttpsURLConnection conn= (HttpsURLConnection) url.openConnection();
		conn.setSSLSocketFactory(createSslSocketFactory());
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("GET");
    	conn.setDefaultUseCaches(false);
    	conn.setDoInput(true);
    	conn.setDoOutput(false);
    	
    	conn.setRequestProperty("Connection", "Keep-Alive");
    	conn.setRequestProperty("Charset", "UTF-8");
    	conn.setRequestProperty("Content-Type","application/json");
		return conn;
	}

	
	/**
	 * Builds a TLS factory whose trust managers check server chains only against the certificate
	 * in load-der.crt; if any step throws, the exception is printed and null is returned.
	 */
	@Override
	protected SSLSocketFactory createSslSocketFactory() {
		Context context = AppContextHolder.getInstance().getContext();
		SSLSocketFactory factory = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = context.getAssets().open("load-der.crt");
			Certificate ca = cf.generateCertificate(caInput);

			// 创建一个包含本证书的密钥库
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore =  KeyStore.getInstance(keyStoreType);
			// A keystore must be loaded, here empty with nulls, before entries can be added to it.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			//用包含本证书的密钥库创建一个TrustManager
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			//生成SSLContext
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			caInput.close();
			factory = sslContext.getSocketFactory();
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
		return factory;
	}


	@Override
	protected HttpURLConnection openGetConnection(String httpUrl) throws IOException {
		URL url = new URL(httpUrl);
		HttpURLConnection  conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("GET");
    	conn.setDefaultUseCaches(false);
    	conn.setAllowUserInteraction(false);
    	conn.setInstanceFollowRedirects(true);
    	conn.setDoInput(true);
    	conn.setDoOutput(false);
    	conn.setRequestProperty("Connection", "Keep-Alive");
    	conn.setRequestProperty("Charset", "UTF-8");
    	conn.setRequestProperty("Content-Type","application/json");
		return conn;
	}


	/**
	 * Differs from openGetConnection only in the POST method and in enabling output; downloadFile
	 * writes no body.
	 */
	@Override
	protected HttpURLConnection openPostConnection(String httpUrl) throws IOException {
		URL url = new URL(httpUrl);
		HttpURLConnection  conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
    	conn.setDefaultUseCaches(false);
    	conn.setAllowUserInteraction(false);
    	conn.setInstanceFollowRedirects(true);
    	conn.setDoInput(true);
    	conn.setDoOutput(true);
    	conn.setRequestProperty("Connection", "Keep-Alive");
    	conn.setRequestProperty("Charset", "UTF-8");
    	conn.setRequestProperty("Content-Type","application/json");
		return conn;
	}
	
	
	/**
	 * The check is case-sensitive, so only URLs starting with lowercase https: get the
	 * bundled-certificate setup.
	 */
	protected HttpURLConnection openConnection(String httpUrl)throws IOException{
		if(httpUrl.startsWith("https:")){
			return openHttpsConnection(httpUrl);
		}else{
			return openGetConnection(httpUrl);
		}
	}

    
}
