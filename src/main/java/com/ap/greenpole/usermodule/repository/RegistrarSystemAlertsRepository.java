/*
 * Spring Data repository for alert settings. The derived findByRegistrarId is empty until that
 * registrar has a row.
 */
package com.ap.greenpole.usermodule.repository;

import com.ap.greenpole.usermodule.model.RegistrarSystemAlerts;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RegistrarSystemAlertsRepository extends JpaRepository<RegistrarSystemAlerts, Long> {

    Optional<RegistrarSystemAlerts> findByRegistrarId(Long registrarId);
}
