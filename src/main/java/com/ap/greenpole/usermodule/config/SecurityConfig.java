/*
 * Configures this module as a stateless OAuth2 resource server. Every request must carry a bearer
 * JWT signed with the HMAC-SHA256 key from jwt.secret, and the strings in the token's authorities
 * claim become the caller's granted authorities unchanged. The JwtDecoder bean built here also
 * serves UserService, which decodes Authorization headers itself to find the caller's email.
 */
package com.ap.greenpole.usermodule.config;

import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception
    {
        // Authorities are read from the authorities claim instead of the default scope claim. The
        // empty prefix keeps ROLE_ADMIN or PERMISSION_VIEW_REGISTRAR exactly as issued, which is
        // what role checks and PreAuthorizePermissionAspect compare against.
        JwtGrantedAuthoritiesConverter authorities = new JwtGrantedAuthoritiesConverter();
        authorities.setAuthoritiesClaimName("authorities");
        authorities.setAuthorityPrefix("");
        JwtAuthenticationConverter converter = new JwtAuthenticationConverter();
        converter.setJwtGrantedAuthoritiesConverter(authorities);
        // CSRF is off and no session is created, so each request authenticates from its own token.
        // A request without one gets 401, and a token lacking the required authority gets 403.
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and().authorizeRequests().anyRequest().authenticated()
                .and().oauth2ResourceServer().jwt().jwtAuthenticationConverter(converter);
        return http.build();
    }

    @Bean
    public JwtDecoder jwtDecoder(@Value("${jwt.secret}") String secret)
    {
        // getBytes uses the platform default charset, so the token issuer must sign with the same
        // bytes of the secret.
        return NimbusJwtDecoder.withSecretKey(new SecretKeySpec(secret.getBytes(), "HmacSHA256")).build();
    }
}
