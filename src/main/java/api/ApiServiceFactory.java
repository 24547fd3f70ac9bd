/*
 * Builds a Retrofit TerminalApi client for an environment code and caches it in static fields
 * shared by every caller. createService rebuilds only when no client exists yet or the requested
 * environment differs from the cached one, so alternating between two codes rebuilds on each
 * switch. The base URL is chosen by the environment switch, but a terminal.gateway.url system
 * property, when set, overrides it. Every built client logs requests at BASIC level through an
 * OkHttp interceptor.
 */
package api;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceFactory {

    /**
     * Cached client, null until the first createService call and replaced whenever a different
     * environment code is requested.
     */
    public static TerminalApi service;
    // Environment whose base URL the cached service uses
    public static int serviceEnvironment;

    public static TerminalApi createService(int environment) {
        if (service == null || environment != serviceEnvironment) {
            Retrofit.Builder builder = new Retrofit.Builder();
            String url = "";

            // Codes 2 and 10 share the sandbox host. Any other unlisted code only logs and leaves
            // url empty unless the system property supplies one.
            switch (environment) {
                case 1:
                    url = "https://api.payments.example/";
                    break;
                case 2:
                case 10:
                    url = "https://sandbox-api.payments.example/";
                    break;
                case 40:
                    url = "https://dev-api.payments.example/";
                    break;
                case 50:
                    url = "https://qa-api.payments.example/";
                    break;
                case 60:
                    url = "https://clone-cert-api.payments.example/";
                    break;
                default:
                    Log.i("default", "Environment no reconocido");
                    break;
            }
            // La propiedad terminal.gateway.url reemplaza la URL del environment
            url = System.getProperty("terminal.gateway.url", url);
            builder.baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create());
            // Crear el interceptor logging
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC); // Configurar nivel de registro

            // Crear el cliente OkHttp
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging);

            // Configurar Retrofit con OkHttpClient
            Retrofit retrofit = builder
                    .client(httpClient.build())
                    .build();
            service = retrofit.create(TerminalApi.class);
            // Recorded after the build so the next call with the same code returns this client
            // instead of building a new one.
            serviceEnvironment = environment;
        }
        return service;
    }

}
