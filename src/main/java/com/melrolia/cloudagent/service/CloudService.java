/*
 * Signs the stored account in to the server, or creates it there first, on a worker thread and
 * announces the outcome with a RegisterStatus broadcast. A client binds, calls setCloudServer to
 * prepare mRequest, then doAuth; doAuth builds a result from mRequest and hands it to auth, which
 * reads the user name and password kept by QueryDBInfo, posts XML through post, saves the returned
 * access token and sets one status code. LogoutServer deletes the stored account row, so a later
 * doAuth reports NOLOGINININFO.
 */
package com.melrolia.cloudagent.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melrolia.cloudagent.service.util.QueryDBInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The cloud service behind ICloudService: signs in to and creates users at the SugarSync server
 * with the details QueryDBInfo keeps, and answers through the broadcast
 * com.melrolia.cloudagent.RegisterStatus.
 */
public class CloudService extends Service {

    public static final String TAG = "CloudService";
    /** System property holding the server's base address. */
    public static final String SERVER_URL_PROPERTY = "cloudagent.sugarsync.url";
    private static final String SUGARSYNC_URL = "https://api.sugarsync.com";
    private static final String SUGARSYNC = "SugarSync";

    /**
     * Written by setCloudServer and read by doAuth, so setCloudServer has to be called first; the
     * numeric id is kept in its string form.
     */
    private CloudDataResult mRequest = null;

    private final ICloudService.Stub mBinder = new ICloudService.Stub() {

        @Override
        public void setCloudServer(String mode, int id) {
            Log.d(TAG, "setCloudServer:" + mode + " id:" + id);
            mRequest = new CloudDataResult(String.valueOf(id), SUGARSYNC);
        }

        @Override
        public void doAuth(final String mode, int id) {
            Log.d(TAG, "doAuth:" + mode + " id:" + id);
            // The result object is created on the binder thread before the worker starts, so a
            // later setCloudServer replaces mRequest without affecting this request's result.
            final CloudDataResult result = new CloudDataResult(mRequest);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    auth(mode, result);
                    // The broadcast is sent only after auth has set the status, and the network
                    // calls stay off the binder thread.
                    Intent i = new Intent("com.melrolia.cloudagent.RegisterStatus");
                    i.putExtra("STATUS", result.getStatus());
                    i.putExtra("ServerName", result.getServerName());
                    sendBroadcast(i);
                }
            }).start();
        }

        @Override
        public void LogoutServer(int id) {
            Log.d(TAG, "LogoutServer id:" + id);
            QueryDBInfo.deleteAccountInfo(CloudService.this);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void auth(String mode, CloudDataResult result) {
        String userName = QueryDBInfo.getUserName(this);
        String password = QueryDBInfo.getPassword(this);
        if (userName == null || password == null) {
            result.setStatus(CloudDataResult.NOLOGINININFO);
            return;
        }
        try {
            // The && short-circuits, so /users is posted only in create mode; a null mode fails
            // the equals check and falls through to plain sign-in.
            if ("CLOUD_CREATENEW".equals(mode)
                    && post("/users", "<user><email>" + xml(userName) + "</email><password>"
                            + xml(password) + "</password></user>").getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                result.setStatus(CloudDataResult.FAIL);
                return;
            }
            HttpURLConnection login = post("/authorization", "<authRequest><username>"
                    + xml(userName) + "</username><password>" + xml(password)
                    + "</password></authRequest>");
            if (login.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                result.setStatus(CloudDataResult.LOGINFAIL);
                return;
            }
            // The Location header of the 201 answer is kept as the access token; StubServerTest's
            // storedToken check expects it to begin with the server address.
            result.setAccessToken(login.getHeaderField("Location"));
            QueryDBInfo.setAccessToken(this, result.getAccessToken());
            result.setStatus(CloudDataResult.SUCCESS);
        } catch (IOException e) {
            Log.w(TAG, "server unreachable", e);
            result.setStatus(CloudDataResult.CONNECTFAIL);
        }
    }

    private HttpURLConnection post(String path, String body) throws IOException {
        // The base address is read on every request, so setting the system property redirects
        // later calls without rebinding the service.
        URL url = new URL(System.getProperty(SERVER_URL_PROPERTY, SUGARSYNC_URL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        // The XML declaration and body are encoded as UTF-8 to match the charset named in
        // Content-Type.
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes("UTF-8"));
        out.close();
        return connection;
    }

    private static String xml(String text) {
        // Ampersands are replaced first so the entities added afterwards are not escaped again:
        // a<b&c becomes a<b&amp;c, then a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
