/*
 * Stand-in for the monitoring agent's Instrumentation entry point, which no served agent version
 * holds: it hands each request on to the served agent's HttpInstrumentation.
 */
package com.newrelic.agent.android.instrumentation;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

public final class Instrumentation {
    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        return HttpInstrumentation.execute(client, request);
    }
}
