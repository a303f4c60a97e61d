/*
 * Requests a serial number with an empty POST to a given URL and passes a valid result to a
 * SerialNumberManager. The callback reads the whole body, drops newlines and the first seven
 * characters, then checks the rest with isValidSerial. Every outcome, including errors and
 * rejections, is logged to the connection log group.
 */
package com.obrolio.services.address;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.services.SerialNumberManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fetch serial number from server
 */
public class SerialFetcher {
    private String url = "";
    private String serial = "";
    private SerialNumberManager serialListener;
    public static final String TAG = "com.obrolio.services.address.SerialFetcher";

    /**
     * Initialize fetcher
     * @param mUrl url to fetch
     */
    public SerialFetcher(String mUrl, SerialNumberManager serialListener) {
        url = mUrl;
        this.serialListener = serialListener;
    }

    /**
     * Fetch serial asynchronously
     */
    public void fetchSerial() {
        // A zero-length body with a null media type is sent because POST needs a body; the call
        // runs asynchronously on OkHttp's thread.
        Request request = new Request.Builder().url(url).method("POST", RequestBody.create(null, new byte[0])).build();
        Call httpserialCall = ObrolioLauncherApplication.getHttpClient().newCall(request);
        httpserialCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG, "getSerialAsync ERROR:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only an exact 200 is handled; any other code is logged with the response's
                // description, and the listener is not called.
                if (response.isSuccessful() && response.code() == 200) {
                    InputStream inputStream = response.body().byteStream();

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        stream.write(buffer, 0, len);
                    }
                    inputStream.close();

                    String receivedSerialText = stream.toString();
                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG, "getSerialAsync response from server:" + receivedSerialText);
                    // An empty body ends the callback without reaching the listener.
                    if (receivedSerialText == null || receivedSerialText.equals("")) {
                        return;
                    }
                    String receivedSerial = receivedSerialText.replace("\n", "");
                    // The body needs at least seven characters once newlines are removed;
                    // "abcdefg12345\n" leaves "12345", while a shorter body throws here.
                    receivedSerial = receivedSerial.substring(7, receivedSerial.length());
                    if (!SerialNumberManager.isValidSerial(receivedSerial)) {
                        Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG, "getSerialAsync invalid serial:" + receivedSerial);
                        return;
                    }
                    // Reached only after validation, so the listener receives serials that passed
                    // isValidSerial.
                    serialListener.onSerialReceived(receivedSerial);
                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG, "getSerialAsync serial:" + receivedSerial);
                } else {
                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG, "getSerialAsync ERROR:" + response.toString());
                }
            }
        });
    }

}
