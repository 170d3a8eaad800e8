/*
 * JPA entity for an approval request, together with the payloads the approval endpoints exchange.
 * ApprovalRequest names the ids to decide, ApprovalRequestResponse sorts each id into success or
 * failed, and ListResponse pairs a page of rows with the total count.
 */
package com.ap.greenpole.usermodule.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A request that a module raises and an approver approves or rejects; status is PENDING, APPROVED or REJECTED.
 */
@Data
@Entity
public class RequestApproval {

    @Id
    @GeneratedValue
    private Long id;
    private String type;
    /**
     * Module tag that RequestApprovalService matches on, so each module lists only its own
     * requests.
     */
    private String module;
    private String status;
    private String requesterEmail;
    /**
     * Set by RequestApprovalController to the deciding User's id.
     */
    private Long approverId;
    private String reason;

    @Data
    public static class ApprovalRequest {
        @NotNull
        private List<Integer> requestIds;
        /**
         * A JSON body that omits approve leaves this false, so such a call rejects.
         */
        private boolean approve;
        private String reason;
    }

    @Data
    public static class ApprovalRequestStatus {
        private long id;
        private String reason;
    }

    @Data
    public static class ApprovalRequestResponse {
        /**
         * Both lists start empty, so callers can add to them and an unused side still serialises
         * as an empty array.
         */
        private List<ApprovalRequestStatus> success = new ArrayList<>();
        private List<ApprovalRequestStatus> failed = new ArrayList<>();
    }

    @Data
    @AllArgsConstructor
    public static class ListResponse {
        /**
         * Counts every matching row before offset and limit are applied, so it can exceed the size
         * of data.
         */
        private long total;
        private List<RequestApproval> data;
    }
}
