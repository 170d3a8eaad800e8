/*
 * Provides approval-request endpoints for listing, fetching, bulk approving and deleting
 * RequestApproval records through RequestApprovalService. The hook methods moduleName,
 * approveRequest and sendRejectionEmail carry default bodies here and are public and non-final, so
 * a subclass can replace them. moduleName scopes every listing call, and approveRequest decides
 * the outcome for each id in a bulk approval. The class carries no controller or class-level path
 * annotation of its own.
 */
package com.ap.greenpole.usermodule.controller;

import com.ap.greenpole.usermodule.annotation.PreAuthorizePermission;
import com.ap.greenpole.usermodule.model.GenericResponse;
import com.ap.greenpole.usermodule.model.RequestApproval;
import com.ap.greenpole.usermodule.model.User;
import com.ap.greenpole.usermodule.service.RequestApprovalService;
import com.ap.greenpole.usermodule.service.UserService;

import java.util.Optional;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class RequestApprovalControllerSuper {

    /**
     * Field-injected services; requestApprovalService loads, lists and deletes approval records,
     * and userService resolves the approving user from the token.
     */
    @Autowired
    RequestApprovalService requestApprovalService;

    @Autowired
    UserService userService;

    /**
     * The module scope defaults to the empty string, and every list handler passes this value to
     * requestApprovalService.getAll.
     */
    public String moduleName()
    {
        return "";
    }

    /**
     * As declared here it returns false, so every found id in a bulk approval is listed as failed
     * unless an override returns true. It receives the approving user, the whole request and one
     * loaded record.
     */
    public boolean approveRequest(User approver, RequestApproval.ApprovalRequest approvalRequest, RequestApproval requestApproval) throws Exception
    {
        return false;
    }

    public void sendRejectionEmail(RequestApproval requestApproval)
    {
    }

    @PreAuthorizePermission("PERMISSION_VIEW_APPROVAL_REQUEST")
    @RequestMapping(method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> getAll(
            @RequestParam(required = false, defaultValue = "") String type,
            @RequestParam(required = false, defaultValue = "") String status,
            @RequestParam(required = false, defaultValue = "0") Integer offset,
            @RequestParam(required = false, defaultValue = "20") Integer limit
    )
    {
        // The service's ListResponse is returned directly rather than wrapped in a
        // GenericResponse; offset defaults to 0 and limit to 20.
        RequestApproval.ListResponse entities = requestApprovalService.getAll(type, status, moduleName(), offset, limit);
        return new ResponseEntity<>(entities, HttpStatus.OK);
    }

    @PreAuthorizePermission("PERMISSION_VIEW_APPROVAL_REQUEST")
    @RequestMapping(value = {"/search"}, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> getAllSearch(
            @RequestParam(required = false, defaultValue = "") String type,
            @RequestParam(required = false, defaultValue = "") String status,
            @RequestParam(required = false, defaultValue = "") String queryBy,
            @RequestParam(required = false, defaultValue = "") String query,
            @RequestParam(required = false, defaultValue = "0") Integer offset,
            @RequestParam(required = false, defaultValue = "20") Integer limit
    )
    {
        // The service is called with the same type, status, module, offset and limit as the plain
        // listing.
        RequestApproval.ListResponse entities = requestApprovalService.getAll(type, status, moduleName(), offset, limit);
        return new ResponseEntity<>(entities, HttpStatus.OK);
    }

    @PreAuthorizePermission("PERMISSION_VIEW_APPROVAL_REQUEST")
    @RequestMapping(value = {"/filter"}, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> getAllFilter(
            @RequestParam(required = false, defaultValue = "") String type,
            @RequestParam(required = false, defaultValue = "") String status,
            @RequestParam(required = false, defaultValue = "2021-03-01") String date,
            @RequestParam(required = false, defaultValue = "0") Integer offset,
            @RequestParam(required = false, defaultValue = "20") Integer limit
    )
    {
        // Again the service call uses only type, status, module, offset and limit.
        RequestApproval.ListResponse entities = requestApprovalService.getAll(type, status, moduleName(), offset, limit);
        return new ResponseEntity<>(entities, HttpStatus.OK);
    }

    @PreAuthorizePermission("PERMISSION_VIEW_APPROVAL_REQUEST")
    @RequestMapping(value = {"/{id}"}, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> getById(@PathVariable("id") long entityId)
    {
        // On success the entity itself is the body, while a missing id gets a GenericResponse with
        // 404.
        Optional<RequestApproval> entityResult = requestApprovalService.getById(entityId);
        if (!entityResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No requestApproval with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(entityResult.get(), HttpStatus.OK);
    }

    @PreAuthorizePermission("PERMISSION_APPROVE_APPROVAL_REQUEST")
    @RequestMapping(value = {"/approval"}, method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<?> approve(@RequestHeader("Authorization") String authorization, @Valid @RequestBody RequestApproval.ApprovalRequest approvalRequest) throws Exception
    {
        // The caller's email is taken from the token and then looked up as a member. No matching
        // member gives 401 before any id is processed.
        Optional<User> user = userService.getMemberByEmail(userService.emailFromAuthorization(authorization));
        if (!user.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("00", "The authorization is not valid", ""), HttpStatus.UNAUTHORIZED);
        }
        RequestApproval.ApprovalRequestResponse approvalRequestResponse = new RequestApproval.ApprovalRequestResponse();
        // Each id is handled on its own, so one bulk call can partly succeed. For example, ids [3,
        // 7] where 3 does not exist and approveRequest returns true for 7 give failed=[3 with a
        // reason] and success=[7].
        for (Integer id : approvalRequest.getRequestIds()) {
            RequestApproval.ApprovalRequestStatus approvalRequestStatus = new RequestApproval.ApprovalRequestStatus();
            Optional<RequestApproval> entityResult = requestApprovalService.getById(id);
            approvalRequestStatus.setId(id);
            if (!entityResult.isPresent()) {
                approvalRequestStatus.setReason("No request with the id '" + id + "' found");
                approvalRequestResponse.getFailed().add(approvalRequestStatus);
                continue;
            }
            // An exception from approveRequest escapes the loop and the handler, so no response
            // lists the ids handled before it.
            if (approveRequest(user.get(), approvalRequest, entityResult.get())) {
                approvalRequestResponse.getSuccess().add(approvalRequestStatus);
            } else {
                approvalRequestStatus.setReason("Failed to approve the request with id '" + id + "'");
                approvalRequestResponse.getFailed().add(approvalRequestStatus);
            }
        }
        // Status 200 is returned however many ids failed, so callers must read the success and
        // failed lists.
        return new ResponseEntity<>(new GenericResponse("00", "Successfully moderated the request approvals", approvalRequestResponse), HttpStatus.OK);
    }

    @PreAuthorizePermission("PERMISSION_DELETE_APPROVAL_REQUEST")
    @RequestMapping(value = {"/{id}"}, method = RequestMethod.DELETE, produces = "application/json")
    public ResponseEntity<?> delete(@PathVariable("id") long entityId)
    {
        // The record is loaded before deletion so the response can return its last stored state;
        // an unknown id gets 404.
        Optional<RequestApproval> entityResult = requestApprovalService.getById(entityId);
        if (!entityResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No requestApproval with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        requestApprovalService.delete(entityId);
        return new ResponseEntity<>(new GenericResponse("00", "Successfully deleted the requestApproval", entityResult.get()), HttpStatus.OK);
    }

}
