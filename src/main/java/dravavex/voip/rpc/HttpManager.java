/*
 * Sends blocking HTTP POST requests through one shared OkHttp client, either as JSON or as a
 * multipart form carrying one file. Both post methods build a request and pass it to execute,
 * which runs it on the calling thread and returns the status code and the whole body.
 */
package dravavex.voip.rpc;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.zentafen.m.network.NetworkConfig;

/**
 * Blocking HTTP posts for the admin RPC; callers run them off the main thread.
 */
class HttpManager {

    /**
     * JSON bodies are declared as UTF-8, and file parts as raw octets.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /** Goes through the app's host switch, so the custom environment (a stand-in server) gets these calls too. */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(NetworkConfig.getHostInterceptor())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    private HttpManager() {
    }

    /** Posts a JSON body. */
    static HttpResponse post(String url, String jsonBody) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, jsonBody))
                .build();
        return execute(request);
    }

    /** Posts a multipart form: each entry as a field, and the file as the part "file". */
    static HttpResponse post(String url, Map<String, String> form, File file) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : form.entrySet()) {
            // A null value is sent as an empty field rather than skipped.
            body.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        // The part's filename is the file's own name; the form fields come before the file part.
        body.addFormDataPart("file", file.getName(), RequestBody.create(OCTET_STREAM, file));
        Request request = new Request.Builder()
                .url(url)
                .post(body.build())
                .build();
        return execute(request);
    }

    private static HttpResponse execute(Request request) throws IOException {
        // A non-2xx status is returned, not thrown; only transport failures raise IOException. The
        // response is closed on every path.
        try (Response response = client.newCall(request).execute()) {
            HttpResponse result = new HttpResponse();
            result.setCode(response.code());
            String body = response.body() != null ? response.body().string() : "";
            result.setBody(body);
            // This is the length of the decoded string in chars, not bytes: a body holding a
            // single é gives 1, although that character takes 2 bytes in UTF-8.
            result.setContentLength(body.length());
            return result;
        }
    }
}
