/*
 * Sends one POST body, AES-encrypted and Base64-encoded, to a URL on a background thread, and
 * hands a single string to a CallBack: the decrypted reply, "HTTP <code>" for a non-200 status, or
 * an empty string after any exception. Query checks its arguments, stores them in fields that the
 * thread reads, and starts the thread. For https, it first installs trust in a certificate loaded
 * from the app's raw "gift" resource. EncryptData and DecryptData share the same 16-byte key
 * derivation and the same static initial vector.
 */
package com.nordanix.plugins.aads.gifting;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The fields hold the state of the latest Query; Redeem creates a new instance for each request.
 */
public class Http {
	/**
	 * Initial vector used in both directions; AES in CBC mode needs exactly 16 bytes.
	 */
	static byte[] InitialVector = new byte[] { 0x47, 0x6C, 0x75, 0x20, 0x4D, 0x6F, 0x62, 0x69, 0x6C, 0x65, 0x20, 0x47, 0x61, 0x6D, 0x65, 0x73 };
	/**
	 * Key length in bytes, which makes this AES-128.
	 */
	static int CIPHER_KEY_LEN = 16;

	private String mUrl = null;
	private String mData = null;

	private CallBack mAction = null;
	private Context mCtx = null;
	
	public interface CallBack{
		void done(String res);
	}
	
	/**
	 * Returns -6 at once without calling action when url or data is empty or action or ctx is
	 * null. Otherwise it returns 0 immediately, and action.done is called later on the background
	 * thread, not the UI thread.
	 */
	public int Query(String url, String data, CallBack action, Context ctx) {
		int nRet = -6;
		
		if( TextUtils.isEmpty(url) || TextUtils.isEmpty(data) || action == null || ctx == null ){
			return nRet;	
		}
		nRet = 0;
		
		mUrl = url;
		mData = data;
		mAction = action;
		mCtx = ctx;
		
		new Thread() {
			public void run() {
				// Stays empty if anything throws; Redeem treats an empty result as a connection
				// failure.
				String strServerText = "";
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					URL u = new URL(mUrl);
					
					HttpURLConnection conn = (HttpURLConnection) u.openConnection();
					if (u.getProtocol().equals("https")){
						// trust the certificate bundled as a raw resource for this connection only
						AllowSSL((HttpsURLConnection) conn);
					}
					// Allows sixty seconds each for connecting and for reading.
					conn.setConnectTimeout(60000);
					conn.setReadTimeout(60000);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");

					// The body is Base64 text, so its String length equals the number of bytes
					// that writeBytes sends, which is why Content-Length can use
					// postData.length().
					String postData = EncryptData(Config.GLU_GIFTING_KEY, mData.getBytes()); 
					conn.setRequestProperty("Content-Length", "" + postData.length());
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.writeBytes(postData);
					wr.flush();
					wr.close();
					
					// Writing the body has already opened the connection, so this connect() call
					// has no further effect.
					conn.connect();
					
					if( conn.getResponseCode() == HttpURLConnection.HTTP_OK){
						InputStreamReader in = new InputStreamReader(conn.getInputStream());
						BufferedReader buffer = new BufferedReader(in);

						// Only the first line of the body is read and decrypted.
						String response = "";
						String inputLine = buffer.readLine();
						if( inputLine != null ){
							response += inputLine;
						}
						in.close();
						// When decryption fails, DecryptData returns null and new String(null)
						// throws, which the catch below turns into an empty result.
						strServerText = new String(DecryptData(Config.GLU_GIFTING_KEY, response, -1));
					} else {
						// Passed on as plain text, for example "HTTP 404".
						strServerText = "HTTP " + conn.getResponseCode();
					}
				
					conn.disconnect();
					
				} catch (Exception exception) {
					Gifting.log.error("Failed to send request", exception);
					strServerText = "";
				}
				
				Gifting.log.debug(strServerText);
				// Called once for every started thread, on that background thread, whether the
				// request succeeded or not.
				mAction.done(strServerText);
			}
		}.start();
		
		return nRet; 
	}

	/**
	 * The key is the first 16 bytes of the key string, zero-filled when it is shorter; for
	 * example, a 10-character ASCII key leaves bytes 10 to 15 at zero. Returns an empty string on
	 * any crypto error.
	 */
	private String EncryptData(String key, byte[] data) {
		String sResult = "";
		try {
			byte[] key128 = new byte[CIPHER_KEY_LEN];
			for (int i = 0; i < CIPHER_KEY_LEN; ++i) {
				if( i < key.length()){
					key128[i] = key.getBytes()[i];
				}else{
					key128[i] = 0;
				}
			}
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    SecretKeySpec secret = new SecretKeySpec(key128, "AES");
		    IvParameterSpec iv = new IvParameterSpec(InitialVector);
		    cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
		    
		    // PKCS5 padding rounds up to the next 16-byte block, so a 20-byte body encrypts to 32
		    // bytes, which Base64 turns into 44 characters.
		    byte[] encrypted = cipher.doFinal(data);
		    sResult = Base64.encodeToString(encrypted, Base64.NO_WRAP);
		    
		} catch (Exception e) {
			Gifting.log.error("Failed to encrypt data", e);
		}
		return sResult;
	}
	
	/**
	 * Reverses EncryptData with the same key derivation and vector. length is the number of Base64
	 * characters to decode, and a negative value means the whole string. Returns null on any
	 * error, such as bad padding from a wrong key.
	 */
	private byte[] DecryptData(String key, String data, int length) {
		byte[] decrypted = null;
		try {
			byte[] key128 = new byte[CIPHER_KEY_LEN];
			for (int i = 0; i < CIPHER_KEY_LEN; ++i) {
				if( i < key.length()){
					key128[i] = key.getBytes()[i];
				}else{
					key128[i] = 0;
				}
			}
			
			if (length < 0) {
				length = data.length();
			}
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    SecretKeySpec secret = new SecretKeySpec(key128, "AES");
		    IvParameterSpec iv = new IvParameterSpec(InitialVector);
		    cipher.init(Cipher.DECRYPT_MODE, secret, iv);
		    
		    decrypted = cipher.doFinal(Base64.decode(data.getBytes(), 0, length, Base64.DEFAULT));
		} catch (Exception cryptException) {
			Gifting.log.error("Failed to decrypt data", cryptException);
		}
		return decrypted;
	}
	
	/**
	 * Builds an empty keystore of the default type holding only the certificate from the raw
	 * "gift" resource, then a TLS context whose trust managers come from it. On any error it only
	 * logs, and the connection keeps its default socket factory.
	 */
	private void AllowSSL(HttpsURLConnection conn){
		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			int gift = mCtx.getResources().getIdentifier("gift", "raw", mCtx.getPackageName());
			InputStream in = mCtx.getResources().openRawResource(gift);
	    	Certificate ca;
		   	ca = cf.generateCertificate(in);
	        in.close();
	        
	        String keyStoreType = KeyStore.getDefaultType();
	        KeyStore key = KeyStore.getInstance(keyStoreType);
	        key.load(null, null);
	        
	        key.setCertificateEntry("tomcatclient", ca);
	        
	    	String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
	        trustManagerFactory.init(key);
	    	
	    	SSLContext sc = SSLContext.getInstance("TLS");
	    	sc.init(null, trustManagerFactory.getTrustManagers(), null);
	    	// the connection keeps the platform's check of its host against the certificate
	    	conn.setSSLSocketFactory(sc.getSocketFactory());
		}catch (Exception e) {
			Gifting.log.error("Failed to allow SSL", e);
		}
	}
}
