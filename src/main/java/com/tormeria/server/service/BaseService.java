/*
 * Gives subclasses the shared RestTemplate bean, field-injected by Spring.
 */
package com.tormeria.server.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

public abstract class BaseService {

    @Autowired
    protected RestTemplate restTemplate;
}
