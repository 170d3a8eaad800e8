/*
 * Enforces PreAuthorizePermission on annotated methods. Before each such call, the advice compares
 * the annotation's value with the authorities of the current Spring Security authentication and
 * throws AccessDeniedException when none is equal, so the method body never runs.
 */
package com.ap.greenpole.usermodule.config;

import com.ap.greenpole.usermodule.annotation.PreAuthorizePermission;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class PreAuthorizePermissionAspect {

    @Before("@annotation(permission)")
    public void check(PreAuthorizePermission permission)
    {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Matching is exact and case-sensitive. SecurityConfig uses an empty authority prefix, so
        // token strings such as PERMISSION_CREATE_USER are compared exactly as issued.
        if (authentication.getAuthorities().stream().noneMatch(a -> a.getAuthority().equals(permission.value()))) {
            throw new AccessDeniedException("The permission " + permission.value() + " is required");
        }
    }
}
