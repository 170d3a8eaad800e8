/*
 * Spring Data repository for registrars. The specification executor runs RegistrarService's
 * combined filters with paging, and findByName looks a registrar up by its exact name.
 */
package com.ap.greenpole.usermodule.repository;

import com.ap.greenpole.usermodule.model.Registrar;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface RegistrarRepository extends JpaRepository<Registrar, Long>, JpaSpecificationExecutor<Registrar> {

    Optional<Registrar> findByName(String name);
}
