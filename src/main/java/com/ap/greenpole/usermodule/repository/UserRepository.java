/*
 * Spring Data repository for users, with email lookups and existence checks plus a specification
 * executor for UserService's paged multi-field search.
 */
package com.ap.greenpole.usermodule.repository;

import com.ap.greenpole.usermodule.model.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface UserRepository extends JpaRepository<User, Long>, JpaSpecificationExecutor<User> {

    boolean existsByEmail(String email);

    Optional<User> findByEmail(String email);
}
