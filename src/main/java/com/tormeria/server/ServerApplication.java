/*
 * Boots the Spring application, registers the repository mapper interfaces through tk.mybatis
 * scanning, and defines the shared RestTemplate.
 */
package com.tormeria.server;

import com.tormeria.server.config.ProjProperties;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;
import tk.mybatis.spring.annotation.MapperScan;

@SpringBootApplication
@MapperScan("com.tormeria.server.repository")
public class ServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(ServerApplication.class, args);
    }

    /**
     * 调用微信公众号接口
     */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder, ProjProperties projProperties) {
        // The root URI lets callers pass relative paths such as /cgi-bin/token, which resolve
        // against the configured wxApiUrl.
        return builder.rootUri(projProperties.getWxApiUrl()).build();
    }
}
