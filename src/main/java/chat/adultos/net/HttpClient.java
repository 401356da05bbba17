/*
 * Sends form-encoded POST requests and returns the body of the answer as text. Every failure is
 * turned into a null result.
 */
package chat.adultos.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {

    private final OkHttpClient client = new OkHttpClient();

    public String post(String url, HashMap<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        // A HashMap cannot hold a key twice, so each key is sent once, in the map's own order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // execute() blocks until the answer comes, so callers run this off the main thread. A
        // non-2xx status and an IOException both give null, and the response is closed either way.
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
