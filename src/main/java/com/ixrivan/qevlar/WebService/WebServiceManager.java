package com.ixrivan.qevlar.WebService;

import android.os.AsyncTask;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Utilities.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Background web task. Progress published by a subclass is handed on to the delegate; a bundle
 * id, when given, tells which bundle the task downloads (-1 otherwise).
 */
public abstract class WebServiceManager extends AsyncTask<String, Integer, String> {

    public interface AsyncResponse {
        void publishProgress(int progress);
    }

    private final AsyncResponse delegate;
    private final int bundleId;

    public WebServiceManager(AsyncResponse delegate) {
        this(delegate, -1);
    }

    public WebServiceManager(AsyncResponse delegate, int bundleId) {
        this.delegate = delegate;
        this.bundleId = bundleId;
    }

    public int getBundleId() {
        return bundleId;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        delegate.publishProgress(values[0]);
    }

    /**
     * GET when body is null, JSON POST otherwise; the token and cookie are sent only when withAuth.
     * Returns the trimmed body of a 2xx response and throws for any other code or I/O failure.
     */
    protected String getResponseFromUrl(URL url, JSONObject body, boolean withAuth) throws WebResponseException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("mi", ApplicationInstance.getMi());
            connection.setRequestProperty("X-IM-MUID", ApplicationInstance.getMUID());
            connection.setRequestProperty("User-Agent", ApplicationInstance.getUserAgent());
            if (withAuth) {
                connection.setRequestProperty("X-CSRF-Token", ApplicationInstance.getLocalAuthToken().getToken());
                connection.setRequestProperty("Cookie", ApplicationInstance.getLocalAuthToken().getCookie());
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new WebResponseException(responseCode, connection.getResponseMessage(), null);
            }
            return Utilities.readStream(connection.getInputStream()).trim();
        } catch (IOException e) {
            throw new WebResponseException(-1, e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
