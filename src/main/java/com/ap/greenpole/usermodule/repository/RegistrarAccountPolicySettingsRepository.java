/*
 * Spring Data repository for account policy settings. findByRegistrarId is derived from its name
 * and is empty while the registrar has no settings row.
 */
package com.ap.greenpole.usermodule.repository;

import com.ap.greenpole.usermodule.model.RegistrarAccountPolicySettings;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RegistrarAccountPolicySettingsRepository extends JpaRepository<RegistrarAccountPolicySettings, Long> {

    Optional<RegistrarAccountPolicySettings> findByRegistrarId(Long registrarId);
}
