/*
 * Sends one HTTPS POST off the UI thread and hands the result to a WebCompletteListener. The
 * connection trusts only the X.509 certificate read from caInput, kept alone in a fresh KeyStore
 * behind the SSLContext's trust managers. execute takes the URL and an already encoded body. A 200
 * reply's lines come back joined, another status as "false : " plus the code, and an exception
 * sends its message to onError instead.
 */
package hu.talrato.gatemanager;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

class webHTTPSPostTask extends AsyncTask<String, Void, String> {
  private static final String REQUEST_METHOD = "POST";
  private static final int READ_TIMEOUT = 15000;
  private static final int CONNECTION_TIMEOUT = 15000;

  private final CClass.WebCompletteListener listener;
  private String error = null;
  /**
   * Read once and closed in doInBackground, so each task needs its own stream.
   */
  private InputStream caInput;

  webHTTPSPostTask(CClass.WebCompletteListener listener, InputStream caInput) {
    this.listener = listener;
    this.caInput = caInput;
  }

  @Override
  protected void onPreExecute() {
  }

  @Override
  protected String doInBackground(String... params) {

    HttpsURLConnection conn = null;
    try {
      String stringUrl = params[0];
      String data = params[1];

      URL myUrl = new URL(stringUrl);

      // Load CAs from an InputStream
      CertificateFactory cf = CertificateFactory.getInstance("X.509");

      Certificate ca;
      try {
        // The finally closes the stream even when parsing fails, and the failure then reaches the
        // outer catch.
        ca = cf.generateCertificate(caInput);
        System.out.println("" + ((X509Certificate) ca).getSubjectDN());
      } finally {
        caInput.close();
      }

      // Create a KeyStore containing our trusted CAs
      String keyStoreType = KeyStore.getDefaultType();
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      // load(null, null) makes an empty keystore, so the certificate below is its only entry and
      // system CAs play no part.
      keyStore.load(null, null);
      keyStore.setCertificateEntry("", ca);

      // Create a TrustManager that trusts the CAs in our KeyStore
      String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
      tmf.init(keyStore);

      // Create an SSLContext that uses our TrustManager
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);

      // Tell the URLConnection to use a SocketFactory from our SSLContext
      conn = (HttpsURLConnection)myUrl.openConnection();
      conn.setSSLSocketFactory(context.getSocketFactory());

      //set up parameters needed for a HTTP POST
      conn.setReadTimeout(READ_TIMEOUT);
      conn.setConnectTimeout(CONNECTION_TIMEOUT);
      conn.setRequestMethod(REQUEST_METHOD);

      conn.setDoInput(true);
      conn.setDoOutput(true);

      // Closing the writer ends the body before getResponseCode reads the reply.
      try (OutputStream os = conn.getOutputStream();
           BufferedWriter writer = new BufferedWriter(
              new OutputStreamWriter(os, "UTF-8"))) {

        writer.write(data);

        writer.flush();
      }

      int responseCode = conn.getResponseCode();

      if (responseCode == HttpsURLConnection.HTTP_OK) {

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
          StringBuilder sb = new StringBuilder();
          String line;

          // readLine drops line terminators, so a multi-line body comes back as one line.
          while ((line = in.readLine()) != null) {

            sb.append(line);
          }

          return sb.toString();
        }

      } else {
        return "false : " + responseCode;
      }

    } catch (Exception e) {
      // Setting error makes onPostExecute call onError; the returned text is then not delivered.
      error = e.getMessage();
      return "Exception: " + e.getMessage();
    } finally {
      // Runs after every return path, releasing the connection.
      if (conn != null) conn.disconnect();
    }
  }

  @Override
  protected void onPostExecute(String result) {
    // Runs on the UI thread, so the listener may update views.
    if (error!=null)
      listener.onError(error);
    else
      listener.onTaskComplette(result);
  }
}
