/*
 * Spring Data repository for password policies. The derived findByRegistrarId is empty until a
 * policy row exists for that registrar.
 */
package com.ap.greenpole.usermodule.repository;

import com.ap.greenpole.usermodule.model.RegistrarPasswordPolicy;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RegistrarPasswordPolicyRepository extends JpaRepository<RegistrarPasswordPolicy, Long> {

    Optional<RegistrarPasswordPolicy> findByRegistrarId(Long registrarId);
}
