/*
 * Static GET and JSON POST helpers that return response bodies as strings.
 */
package com.tormeria.server.util;

import java.net.URI;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class HttpKit {

    /**
     * A private template with no root URI, so every url passed in must be absolute.
     */
    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

    public static String get(String url) {
        return REST_TEMPLATE.getForObject(URI.create(url), String.class);
    }

    public static String jsonPost(String url, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return REST_TEMPLATE.postForObject(URI.create(url), new HttpEntity<>(json, headers), String.class);
    }
}
