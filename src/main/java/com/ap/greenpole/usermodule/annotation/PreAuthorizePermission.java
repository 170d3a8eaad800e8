package com.ap.greenpole.usermodule.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The permission the caller's token must hold; checked by PreAuthorizePermissionAspect.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PreAuthorizePermission {

    /**
     * Compared by exact string equality with each granted authority, so no prefix is added to it.
     */
    String value();
}
