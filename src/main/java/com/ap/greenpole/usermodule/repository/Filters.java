package com.ap.greenpole.usermodule.repository;

import org.springframework.data.jpa.domain.Specification;

public class Filters {

    /** Rows whose field contains the value, ignoring case; an empty value matches every row. */
    public static <T> Specification<T> contains(String field, String value)
    {
        // Returning null adds no predicate, so Specification.and treats this filter as absent.
        return (root, query, builder) -> value == null || value.isEmpty() ? null
                : builder.like(builder.lower(root.get(field)), "%" + value.toLowerCase() + "%");
    }
}
