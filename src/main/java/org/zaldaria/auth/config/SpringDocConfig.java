/*
 * Supplies an OpenAPI bean whose info block holds the API title, contact details and version.
 */
package org.zaldaria.auth.config;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import org.zaldaria.PROD;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpringDocConfig {

    @Bean
    public OpenAPI springOpenAPI() {
        Contact contact = new Contact();
        contact.setName("示例公司");
        contact.setUrl("https://vendor.example/");
        contact.setEmail("support@vendor.example");

        // The documented version comes from PROD.VERSION, so changing that constant changes the
        // version shown in the API description.
        return new OpenAPI()
                .info(new Info().title("示例数据协同平台接口API")
                        .contact(contact)
                        .version(PROD.VERSION));
    }

}
