/*
 * Spring Data repository for approval requests, which RequestApprovalService queries by example.
 */
package com.ap.greenpole.usermodule.repository;

import com.ap.greenpole.usermodule.model.RequestApproval;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RequestApprovalRepository extends JpaRepository<RequestApproval, Long> {
}
