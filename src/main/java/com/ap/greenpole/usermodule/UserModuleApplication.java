/*
 * Boots the Spring Boot application, whose component scan covers this package's configuration,
 * controllers, services and repositories.
 */
package com.ap.greenpole.usermodule;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class UserModuleApplication {

    public static void main(String[] args)
    {
        SpringApplication.run(UserModuleApplication.class, args);
    }
}
