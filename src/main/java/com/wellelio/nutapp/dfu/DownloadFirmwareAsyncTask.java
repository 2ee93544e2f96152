/*
 * Downloads a file over HTTPS on an AsyncTask background thread, writes it to a local path and
 * publishes download progress in percent. doInBackground rewrites the URL to https and has
 * getHttpConnection open a connection. That connection uses the platform's default trust store and
 * accepts only one host name. saveFile then streams the response body to disk and deletes a
 * partial file when an IO error occurs. Errors are printed rather than rethrown, so the task
 * always ends with the save path as its result.
 */
package com.wellelio.nutapp.dfu;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import timber.log.Timber;

public class DownloadFirmwareAsyncTask extends AsyncTask<String, Integer, String> {

    /**
     *
     * @param params params[0] firmwareUrl;params[1] savedFilePath
     */
    @Override
    protected String doInBackground(String... params) {
        // A task cancelled before it starts skips the download but still hands back the save path.
        if(isCancelled())
            return params[1];

        try {
            //Force set https.
            String url = params[0].replace("http://","https://");
            Timber.d("Download firmware url %s", url);
            URLConnection httpConnection = getHttpConnection(url, "GET", null);
            httpConnection.connect();
            // The cast holds for both http and https because HttpsURLConnection extends
            // HttpURLConnection.
            saveFile((HttpURLConnection) httpConnection, params[1]);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // The same path is returned on success and on failure, so the result alone does not show
        // whether the file was written.
        return params[1];
    }

    private URLConnection getHttpConnection(String url, String method,
                                            Map<String, String> headers) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {
        URL urlObj = new URL(url);
        URLConnection urlConnection  = urlObj.openConnection();

        if("https".equals(urlObj.getProtocol())) {
            //SSL setting.
            HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection ;
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted certificate
                // authorities.
                factory.init((KeyStore) null);

                TrustManager[] trustManagers = factory.getTrustManagers();
                // Exactly one X509TrustManager is required. The IllegalStateException thrown
                // otherwise is unchecked and is not caught by the multi-catch below.
                if(trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Passing null key managers means no client certificate is offered during the
                // handshake.
                sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                httpsConnection.setSSLSocketFactory(socketFactory);
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new RuntimeException(e);
            }

            // The verifier is set on this connection only, so HttpsURLConnection's default
            // verifier for other connections is unchanged.
            HostnameVerifier hostnameVerifier = new DefaultHomeNameVerifier();
            httpsConnection.setHostnameVerifier(hostnameVerifier);

            httpsConnection.setRequestMethod(method);
        } else if("http".equals(urlObj.getProtocol())) {
            HttpURLConnection httpConnection = (HttpURLConnection) urlConnection ;
            httpConnection.setRequestMethod(method);
        }

        //Common setting.
        urlConnection.setUseCaches(false);
        // 30 * 1000 = 30000 ms connect timeout.
        urlConnection.setConnectTimeout(30 * 1000);

        // Null or empty headers add nothing, and doInBackground always passes null.
        if (null != headers && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return urlConnection;
    }

    /**
     * If verify returns false, the TLS handshake fails and the download ends in an IOException.
     */
    private static class DefaultHomeNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Only the firmware host is accepted, and its certificate must still match it
            if (hostname.equalsIgnoreCase("dfu-downloads.example")
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                return true;
            }
            return false;
        }
    }

    // Write the response body to the given path, publishing the progress in percent
    private void saveFile(HttpURLConnection con, String  strSavePath) {

        long total = 0;
        int bufSize = 1024;
        InputStream stream = null;
        OutputStream output = null;
        try {
            int responseCode = con.getResponseCode();
            // On any status other than 200, nothing is opened or written, so no file is created at
            // the save path.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                Timber.e("Download firmware save fail, responseCode = %s", responseCode);
                return;
            }

            // getContentLength gives -1 when the length is unknown. In that case no progress is
            // published and the truncation check is skipped.
            int contentLength = con.getContentLength();
            stream = new BufferedInputStream(con.getInputStream());

            output = new FileOutputStream(strSavePath);
            byte[] data = new byte[bufSize];
            int count = 0;
            while ((count = stream.read(data)) != -1) {
                total += count;
                if (contentLength > 0) {
                    // total is a long, so total * 100 cannot overflow. For example, contentLength
                    // 2048 after the first 1024-byte read gives 1024 * 100 / 2048 = 50.
                    int progress = (int) (total * 100 / contentLength);
                    publishProgress(progress);
                }
                output.write(data, 0, count);
            }
            // A stream that ends early, such as 1500 of 2048 bytes, is turned into an IOException
            // so the catch deletes the partial file.
            if (contentLength > 0 && total < contentLength) {
                throw new IOException("Download firmware ended at " + total + " of " + contentLength + " bytes");
            }
            output.flush();
            output.close();
            // Clearing output marks the file as complete, so a failure while closing the input
            // stream does not delete it.
            output = null;
            stream.close();

        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(stream);
            if (output != null) {
                closeQuietly(output);
                // The file is deleted only while output is still set, that is, when writing had
                // started and not finished.
                new File(strSavePath).delete();
            }
        }
    }

    /**
     * Close errors are swallowed so cleanup in the catch cannot throw a second exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
