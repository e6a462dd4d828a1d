/*
 * Sends form-encoded POST requests through one lazily built, shared HttpClient and returns the
 * response body as a string, turning failures into JSON error strings with code 99. Objects are
 * flattened into name-value pairs by reflection over their fields, superclass fields first. The
 * timeouts and the connected and wifi flags are static state shared by every caller. Calling
 * setConnect(false) makes post return a code 404 message without touching the network. In
 * debuggable builds each request's url and parameters are appended to a local log file through
 * writeToLocal.
 */
package com.session.common.utils;

import com.google.gson.annotations.SerializedName;
import com.session.common.FieldAlias;
import com.session.dgjx.AppInstance;
import com.session.dgjx.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HttpClient的简单封装，供外部使用
 */
public final class HttpUtil{
	/**
	 * 连接超时时间
	 */
	private static int connectTimeout;

	/**
	 * 响应超时时间
	 */
	private static int socketTimeout;

	/**
	 * HttpClient
	 */
	private static HttpClient httpClient = null;

	/**
	 * 是否已连接网络
	 */
	private static boolean connected = true;

	/**
	 * 网络是否是wifi
	 */
	private static boolean wifi = true;

	static {
		// These are defaults in milliseconds: 5 s to connect and 30 s waiting for data.
		// getHttpClient copies them into the client when it is first built.
		connectTimeout = 5000;
		socketTimeout = 30000;
	}

	private HttpUtil(){}

	public static boolean isConnect() {
		return connected;
	}

	public static void setConnect(boolean connected) {
		HttpUtil.connected = connected;
	}

	public static boolean isWifi() {
		return wifi;
	}

	public static void setWifi(boolean wifi) {
		HttpUtil.wifi = wifi;
	}

	public static void setTimeout(int conTimeout, int sockTimeout){
		connectTimeout = conTimeout;
		socketTimeout = sockTimeout;
		// Building the client here, if needed, means it already picks up the new values. The
		// explicit set also updates a client that was built earlier.
		HttpClient httpClient = getHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout",connectTimeout);
		httpClient.getParams().setParameter("http.socket.timeout", socketTimeout);
	}

	public static String post(String url){
		return post(url, null);
	}

	public static String post(String url, Object obj){
		// A null obj gives null params, so the request is sent without a body.
		return post(url, getParams(obj));
	}

	public static String post(String url, List<NameValuePair> params){
		if(!isConnect()){
			return "{\"msg\":\"没有连接到网络\",\"code\":404}";
		}

		LogUtil.i(HttpUtil.class.getName(), "url = " + url + ",params = " + params);
		if(AppUtil.isDebuggable(AppInstance.getInstance())){
			writeToLocal(Constants.LOG, "url = " + url + ",params = " + params, true);
		}

		StringBuilder builder = new StringBuilder();
		try {

			HttpClient httpClient = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			if (params != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			}
			HttpResponse response = httpClient.execute(httpPost);
			// A non-200 response returns the status line text, e.g. "HTTP/1.1 500 Internal Server
			// Error", and aborts the request to release the connection.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				builder.append(response.getStatusLine());
				httpPost.abort();
			}else{
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Each line gets a trailing newline, so the result ends with one even if
						// the body did not.
						builder.append(line + "\n");
					}
					reader.close();
				}
			}
		} catch (UnsupportedEncodingException e){
			// These catches come before the IOException clause because the three types are its
			// subclasses, and Java rejects a subclass catch placed after its parent.
			builder.append("{\"code\":99,\"msg\":\"UnsupportedEncodingException\"}");
			e.printStackTrace();
		} catch (ClientProtocolException e){
			builder.append("{\"code\":99,\"msg\":\"ClientProtocolException\"}");
			e.printStackTrace();
		} catch (SocketTimeoutException e){
			// Timeouts and other I/O errors clear any partly read body, so only the JSON error is
			// returned. The other branches append to whatever was already there.
			builder.setLength(0);
			builder.append("{\"code\":99,\"msg\":\"无法连接到服务器，请检查你的网络或稍后重试\"}");
			e.printStackTrace();
		} catch (IOException e){
			builder.setLength(0);
			builder.append("{\"code\":99,\"msg\":\"无法连接到服务器，请检查你的网络或稍后重试\"}");
			e.printStackTrace();
		} catch (Exception e){
			builder.append("{\"code\":99,\"msg\":\"UnknownException\"}");
			e.printStackTrace();
		}

		return builder.toString();
	}

	public static String post(String url, int connectTimeout, int socketTimeout){
		return post(url, null, connectTimeout, socketTimeout);
	}

	public static String post(String url, List<NameValuePair> params, int connectTimeout, int socketTimeout){
		HttpClient httpClient = getHttpClient();
		// The per-call timeouts are set on the shared client and reset to the stored defaults
		// after the request, so later calls use the defaults again.
		httpClient.getParams().setParameter("http.connection.timeout",connectTimeout);
		httpClient.getParams().setParameter("http.socket.timeout", socketTimeout);
		String result = post(url, params);
		httpClient.getParams().setParameter("http.connection.timeout",HttpUtil.connectTimeout);
		httpClient.getParams().setParameter("http.socket.timeout", HttpUtil.socketTimeout);
		return result;
	}

	public static List<NameValuePair> getParams(Object obj){
		if (obj == null) return null;
		return getParams(obj, obj.getClass());
	}

	private static List<NameValuePair> getParams(Object obj, Class<?> clazz){
		// Recursion ends at Object, which contributes nothing. Because the superclass list is
		// added first, parent fields come before the class's own fields.
		if(Object.class.getName().equals(clazz.getName())) return null;
		List<NameValuePair> superList = getParams(obj, clazz.getSuperclass());
		List<NameValuePair> resultList = new ArrayList<NameValuePair>();
		if(superList != null && !superList.isEmpty()) resultList.addAll(superList);
		try {
			Field[] fields = clazz.getDeclaredFields();
			for (int j=0; j<fields.length; j++) {
				Field field = fields[j];
				field.setAccessible(true);
				if (Modifier.isTransient(field.getModifiers())) continue;
				String propertyName = field.getName();
				// this$0 is the hidden outer-instance reference of an inner class, and
				// serialVersionUID is serialization metadata. Neither is request data.
				if (propertyName.equalsIgnoreCase("this$0")) continue;
				if (propertyName.equalsIgnoreCase("serialVersionUID")) continue;
				if (field.isAnnotationPresent(FieldAlias.class)) {
					FieldAlias alias = field.getAnnotation(FieldAlias.class);
					propertyName = alias.value();
				}
				// This is checked after FieldAlias, so when a field carries both, the
				// SerializedName value wins. For example, @FieldAlias("uname") plus
				// @SerializedName("user_name") sends user_name.
				if(field.isAnnotationPresent(SerializedName.class)){
					SerializedName serializedName = field.getAnnotation(SerializedName.class);
					propertyName = serializedName.value();
				}
				Object value = field.get(obj);
				// A null value is sent as an empty string. Other values use toString, so a Date or
				// a nested object is sent as its toString text.
				NameValuePair pair = new BasicNameValuePair(propertyName, value==null?"":value.toString());
				resultList.add(pair);
			}
			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
			// Any reflection failure drops the whole list, including the superclass pairs, and
			// yields null.
			return null;
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one client.
	 * ThreadSafeClientConnManager lets that single instance serve several threads.
	 */
	private static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			try {
				// 使用系统信任的证书及默认的主机名校验
				SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams. setVersion(params, HttpVersion.HTTP_1_1);
				// ISO-8859-1 is only the default charset. post sets UTF-8 on its form entity and
				// decodes responses as UTF-8 itself.
				HttpProtocolParams. setContentCharset(params, "ISO-8859-1");
				HttpProtocolParams. setUseExpectContinue(params, true);
				HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
				HttpConnectionParams.setSoTimeout(params, socketTimeout);
				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schReg.register(new Scheme("https", factory, 443));
				ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
				httpClient = new DefaultHttpClient(conMgr, params);
			} catch (Exception e) {
				e.printStackTrace();
				// The fallback client is not stored, so the next call tries the full setup again.
				return new DefaultHttpClient();
			}
		}
		return httpClient;
	}

	public static void writeToLocal(String fullPath, String content, boolean append) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			File file = new File(fullPath);
			File dir = file.getParentFile();
			if (!dir.exists()) dir.mkdirs();
			if (!file.exists()) file.createNewFile();

			fos = new FileOutputStream(fullPath, append);
			osw = new OutputStreamWriter(fos, "utf-8");
			bw = new BufferedWriter(osw);

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// Each entry is three lines: the current day in yyyy-MM-dd form, the content, then an
			// empty separator line. With append false, the file holds only this entry.
			bw.write(df.format(new Date()) + "\r\n");
			bw.write(content + "\r\n");
			bw.newLine();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null) {
					// Closing the outermost writer first flushes buffered text through to the
					// file. The inner closes then run on streams that are already closed.
					bw.flush();
					bw.close();
				}
				if (osw != null) osw.close();
				if (fos != null) fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
