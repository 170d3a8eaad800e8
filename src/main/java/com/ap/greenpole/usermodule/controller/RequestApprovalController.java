/*
 * Supplies this module's behaviour for the approval-request endpoints mapped under
 * /request_approval: the module name, how one request is decided and how a rejection is mailed.
 * approveRequest changes a request only while it is PENDING, then records the outcome, approver
 * and reason through the inherited requestApprovalService, and mails the requester only on
 * rejection.
 */
package com.ap.greenpole.usermodule.controller;

import com.ap.greenpole.usermodule.model.RequestApproval;
import com.ap.greenpole.usermodule.model.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/request_approval")
public class RequestApprovalController extends RequestApprovalControllerSuper {

    @Autowired
    JavaMailSender mailSender;

    @Override
    public String moduleName()
    {
        // The module tag for the requests handled here, matching the module field that
        // RequestApprovalService filters on.
        return "USER";
    }

    @Override
    public boolean approveRequest(User approver, RequestApproval.ApprovalRequest approvalRequest, RequestApproval requestApproval)
    {
        // A request that is already APPROVED or REJECTED, or has a null status, returns false
        // untouched. Deciding the same id twice therefore fails the second time.
        if (!"PENDING".equals(requestApproval.getStatus())) {
            return false;
        }
        requestApproval.setStatus(approvalRequest.isApprove() ? "APPROVED" : "REJECTED");
        requestApproval.setApproverId(approver.getId());
        requestApproval.setReason(approvalRequest.getReason());
        // The decision is stored before any mail is attempted. Approvals send nothing.
        requestApprovalService.save(requestApproval);
        if (!approvalRequest.isApprove()) {
            sendRejectionEmail(requestApproval);
        }
        return true;
    }

    @Override
    public void sendRejectionEmail(RequestApproval requestApproval)
    {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setTo(requestApproval.getRequesterEmail());
        message.setSubject("Request rejected");
        // Example: rejecting CREATE_USER request 7 with reason No documents reads "Your
        // CREATE_USER request 7 was rejected: No documents". A null reason prints as null.
        message.setText("Your " + requestApproval.getType() + " request " + requestApproval.getId() + " was rejected: " + requestApproval.getReason());
        mailSender.send(message);
    }
}
