package ru.zenlaro.android.restapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.CookieHandler;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenlaro.android.restapi.json.ZenlaroGsonFactory;
import ru.zenlaro.android.restapi.models.ErrorDesc;

/**
 * Builds the Retrofit services of the REST API (Retrofit 2, RxJava 1 call adapter, the app's Gson,
 * OkHttp 3).
 */
public class ServiceGenerator {
    private static final SimpleLogger LOGGER = new SimpleLogger(ServiceGenerator.class.getName());

    /**
     * Prefix under which requests for outside hosts reach the test server, followed by the
     * original host: https://api.uber.com/v1/products?x=1 becomes &lt;server&gt;/ext/api.uber.com/v1/products?x=1.
     */
    private static final String EXTERNAL_HOST_PREFIX = "ext";

    private static final long MAX_ERROR_BODY = 64 * 1024;

    public static <S> S createService(Class<S> serviceClass) {
        Gson gson = ZenlaroGsonFactory.getInstance().create();

        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(new DefaultCookieHandlerJar())
                .addInterceptor(new ExternalHostInterceptor())
                .addInterceptor(new ServerErrorInterceptor(gson))
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.getRestApiUrl())
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        return retrofit.create(serviceClass);
    }

    private static boolean isConfiguredServer(HttpUrl url) {
        HttpUrl server = HttpUrl.get(Config.getRestApiUrl());
        return url.host().equalsIgnoreCase(server.host()) && url.port() == server.port();
    }

    /**
     * With the test server on, sends requests for any other host (Uber, geocoding, icons) to the
     * test server, keeping path and query under "/ext/&lt;original host&gt;".
     */
    private static class ExternalHostInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url();

            if (Config.isTestServerEnabled() && !isConfiguredServer(url)) {
                HttpUrl server = HttpUrl.get(Config.getRestApiUrl());
                HttpUrl redirected = url.newBuilder()
                        .scheme(server.scheme())
                        .host(server.host())
                        .port(server.port())
                        .encodedPath("/" + EXTERNAL_HOST_PREFIX + "/" + url.host() + url.encodedPath())
                        .build();
                LOGGER.d("Redirecting " + url + " to " + redirected);
                request = request.newBuilder().url(redirected).build();
            }

            return chain.proceed(request);
        }
    }

    /**
     * Turns an error answer of the REST server that carries an ErrorDesc body
     * ({"errorCode": 1, "errorDesc": "..."}) into a ServerErrorException, so that
     * Network.isRegistrationExpired can see the error code. Other error answers pass through and
     * Retrofit reports them as HttpException ("HTTP 403 ...").
     */
    private static class ServerErrorInterceptor implements Interceptor {
        private final Gson mGson;

        ServerErrorInterceptor(Gson gson) {
            mGson = gson;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());

            if (!response.isSuccessful() && isConfiguredServer(response.request().url())) {
                ErrorDesc errorDesc = parseErrorDesc(response.peekBody(MAX_ERROR_BODY).string());
                if (errorDesc != null) {
                    response.close();
                    throw new ServerErrorException(response.code(), errorDesc);
                }
            }

            return response;
        }

        private ErrorDesc parseErrorDesc(String body) {
            try {
                JsonElement json = new JsonParser().parse(body);
                if (json.isJsonObject() && json.getAsJsonObject().has("errorCode")) {
                    return mGson.fromJson(json, ErrorDesc.class);
                }
            } catch (JsonParseException | IllegalStateException e) {
                LOGGER.d("Error body is not an ErrorDesc: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Keeps OkHttp's cookies in the process-wide java.net cookie handler (a CookieManager set by
     * ZenlaroClientApplication), which holds the session cookie of the server. The handler is
     * looked up on every call, as HttpURLConnection does.
     */
    private static class DefaultCookieHandlerJar implements CookieJar {
        private static CookieJar jar() {
            return new JavaNetCookieJar(CookieHandler.getDefault());
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            jar().saveFromResponse(url, cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return jar().loadForRequest(url);
        }
    }
}
