/*
 * Serves the /registrar REST endpoints for paged search, lookup, create, update, logo upload and
 * delete of registrars, for reading and patching each registrar's system alerts, account policy
 * settings and password policy, and for creating, bulk-loading and exporting users. Each handler
 * hands the work to an injected service and wraps the outcome in a GenericResponse whose code is
 * "00" on success and "01" on a handled failure, paired with a matching HTTP status. Handlers that
 * act on one registrar first load it by id and stop with 404 if it is absent, so the registrar and
 * settings services are only reached for a registrar that exists. Every handler except getById is
 * gated by either the PreAuthorizePermission annotation or a Spring Security role expression.
 */
package com.ap.greenpole.usermodule.controller;

import com.ap.greenpole.usermodule.annotation.PreAuthorizePermission;
import com.ap.greenpole.usermodule.model.GenericResponse;
import com.ap.greenpole.usermodule.model.Registrar;
import com.ap.greenpole.usermodule.model.RegistrarAccountPolicySettings;
import com.ap.greenpole.usermodule.model.RegistrarPasswordPolicy;
import com.ap.greenpole.usermodule.model.RegistrarSystemAlerts;
import com.ap.greenpole.usermodule.model.User;
import com.ap.greenpole.usermodule.service.RegistrarAccountPolicySettingsService;
import com.ap.greenpole.usermodule.service.RegistrarPasswordPolicyService;
import com.ap.greenpole.usermodule.service.RegistrarService;
import com.ap.greenpole.usermodule.service.RegistrarSystemAlertsService;
import com.ap.greenpole.usermodule.service.UserService;

import io.github.thecarisma.FatalObjCopierException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Optional;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The /registrar base path is prefixed to every mapping below, and every handler declares a JSON
 * response.
 */
@RestController
@RequestMapping("/registrar")
public class RegistrarController {

    /**
     * Field-injected collaborator for registrar records; every registrar-scoped handler calls it
     * first for the existence check.
     */
    @Autowired
    RegistrarService service;

    /**
     * Handles user accounts, including the token-to-user lookup used by the bulk upload and export
     * handlers.
     */
    @Autowired
    UserService userService;

    /**
     * Each of the three settings services below loads and updates one record per registrar, keyed
     * by the registrar id the handlers pass in.
     */
    @Autowired
    RegistrarSystemAlertsService registrarSystemAlertsService;

    @Autowired
    RegistrarAccountPolicySettingsService registrarAccountPolicySettingsService;

    @Autowired
    RegistrarPasswordPolicyService registrarPasswordPolicyService;

    @PreAuthorizePermission("PERMISSION_VIEW_REGISTRAR")
    @RequestMapping(value = {"/list"}, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> getAll(Pageable pageable,
                                    @RequestParam(required = false, defaultValue = "") String name,
                                    @RequestParam(required = false, defaultValue = "") String address,
                                    @RequestParam(required = false, defaultValue = "") String email,
                                    @RequestParam(required = false, defaultValue = "") String phone,
                                    @RequestParam(required = false, defaultValue = "") String currency,
                                    @RequestParam(required = false, defaultValue = "") String country)
    {
        // The filters default to empty strings rather than null, so the service always receives
        // non-null text. Spring Data binds page, size and sort query parameters into pageable, and
        // the whole Page, including its paging metadata, becomes the payload.
        Page<Registrar> page = service.getAll(name, address, email, phone, currency, country, pageable);
        return new ResponseEntity<>(new GenericResponse("00", "", page), HttpStatus.OK);
    }

    /**
     * @param userId id of registrar in view
     */
    @RequestMapping(value = {"/{id}"}, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> getById(@PathVariable("id") long userId)
    {
        // The Optional decides the outcome: empty gives 404 with an empty-string payload, present
        // gives 200 with the registrar itself.
        Optional<Registrar> registrarResult = service.getById(userId);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No registrar with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(new GenericResponse("00", "", registrarResult.get()), HttpStatus.OK);
    }

    @PreAuthorizePermission("PERMISSION_CREATE_REGISTRAR")
    @RequestMapping(method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<?> create(@Valid @RequestBody Registrar registrar)
    {
        // Name uniqueness is checked before saving. The entity returned by service.save, not the
        // request body, is sent back, so any values assigned while saving appear in the response.
        if (service.getByName(registrar.getName()).isPresent())
            return new ResponseEntity<>(new GenericResponse("01", "A registrar with same name already exist", ""), HttpStatus.CONFLICT);
        return new ResponseEntity<>(new GenericResponse("00", "Successfully added the new registrar", service.save(registrar)), HttpStatus.OK);
    }

    /**
     * regardless of the JWT token owner, if the id matches the details are update with the incoming
     * @throws FatalObjCopierException
     */
    @PreAuthorizePermission("PERMISSION_MODIFY_REGISTRAR")
    @RequestMapping(value = {"/{id}"}, method = RequestMethod.PATCH, produces = "application/json")
    public ResponseEntity<?> update(@PathVariable long id, @Valid @RequestBody Registrar registrar) throws FatalObjCopierException
    {
        // The stored record must exist before any name check, so a PATCH to an unknown id gets 404
        // even when its name would clash.
        Optional<Registrar> registrarResult = service.getById(id);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "The registrar does not exist", ""), HttpStatus.NOT_FOUND);
        }
        // A registrar with the same name counts as a conflict only when it is a different record.
        // For example, PATCH /registrar/5 carrying the name already held by registrar 5 finds id
        // 5, the filter drops it, and the update goes ahead; the same name held by registrar 8
        // gives 409.
        if (service.getByName(registrar.getName()).filter(found -> found.getId() != id).isPresent())
            return new ResponseEntity<>(new GenericResponse("01", "A registrar with same name already exist", ""), HttpStatus.CONFLICT);
        // update takes the stored record first and the incoming body second. Its return value
        // replaces the local variable, so the response carries the updated record rather than the
        // raw request body.
        registrar = service.update(registrarResult.get(), registrar);
        return new ResponseEntity<>(new GenericResponse("00", "Successfully updated the registrar", registrar), HttpStatus.OK);
    }

    @PreAuthorizePermission("PERMISSION_MODIFY_REGISTRAR")
    @RequestMapping(value = {"/{id}/logo"}, method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<?> updateLogo(@RequestHeader("Authorization") String authorization, @PathVariable long id, @Valid @RequestPart(value = "logo") MultipartFile file) throws IOException
    {
        // The registrar must exist before the upload is handed on. The file comes from the
        // multipart part named "logo", and an IOException from the service propagates out of the
        // handler.
        Optional<Registrar> registrarResult = service.getById(id);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "The registrar does not exist", ""), HttpStatus.NOT_FOUND);
        }
        // The payload is whatever updateLogo returns for the loaded registrar.
        return new ResponseEntity<>(new GenericResponse("00", "", service.updateLogo(registrarResult.get(), file)), HttpStatus.OK);
    }

    @PreAuthorizePermission("PERMISSION_MODIFY_REGISTRAR")
    @RequestMapping(value = {"/{id}"}, method = RequestMethod.DELETE, produces = "application/json")
    public ResponseEntity<?> delete(@PathVariable long id)
    {
        // The record is loaded before deletion so it can be returned. The client therefore sees
        // the deleted registrar's last stored state.
        Optional<Registrar> registrarResult = service.getById(id);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No registrar with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        service.delete(id);
        return new ResponseEntity<>(new GenericResponse("00", "Successfully deleted the registrar", registrarResult.get()), HttpStatus.OK);
    }


    @PreAuthorize("hasAnyRole('ROLE_SUPER_USER','ROLE_ADMIN')")
    @RequestMapping(value = {"/system_alert/{registrarId}"}, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> getUserSystemAlert(@PathVariable long registrarId) throws FatalObjCopierException
    {
        // These settings handlers are gated by role rather than by a named permission. Only users
        // holding ROLE_SUPER_USER or ROLE_ADMIN reach the existence check.
        Optional<Registrar> registrarResult = service.getById(registrarId);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No registrar with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(new GenericResponse("00", "", registrarSystemAlertsService.getRegistrarSystemAlerts(registrarId)), HttpStatus.OK);
    }

    @PreAuthorize("hasAnyRole('ROLE_SUPER_USER','ROLE_ADMIN')")
    @RequestMapping(value = {"/system_alert/{registrarId}"}, method = RequestMethod.PATCH, produces = "application/json")
    public ResponseEntity<?> updateUserSystemAlert(@PathVariable long registrarId, @RequestBody RegistrarSystemAlerts systemAlerts) throws FatalObjCopierException
    {
        Optional<Registrar> registrarResult = service.getById(registrarId);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No registrar with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        // The current alerts record is fetched first so update can apply the incoming values onto
        // it. A null result is reported as 500 and never reaches update.
        RegistrarSystemAlerts result = registrarSystemAlertsService.getRegistrarSystemAlerts(registrarId);
        if (result == null) {
            return new ResponseEntity<>(new GenericResponse("01", "Unable to get or create the system alert at this time", ""), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(new GenericResponse("00", "", registrarSystemAlertsService.update(result, systemAlerts)), HttpStatus.OK);
    }

    @PreAuthorize("hasAnyRole('ROLE_SUPER_USER','ROLE_ADMIN')")
    @RequestMapping(value = {"/policy_settings/{registrarId}"}, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> getPolicySetting(@PathVariable long registrarId)
    {
        // Same existence check as the other per-registrar handlers, then the account policy
        // settings for that id are returned as loaded.
        Optional<Registrar> registrarResult = service.getById(registrarId);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No registrar with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(new GenericResponse("00", "", registrarAccountPolicySettingsService.getRegistrarAccountPolicySettings(registrarId)), HttpStatus.OK);
    }

    @PreAuthorize("hasAnyRole('ROLE_SUPER_USER','ROLE_ADMIN')")
    @RequestMapping(value = {"/policy_settings/{registrarId}"}, method = RequestMethod.PATCH, produces = "application/json")
    public ResponseEntity<?> updatePolicySetting(@PathVariable long registrarId, @RequestBody RegistrarAccountPolicySettings accountPolicySettings) throws FatalObjCopierException
    {
        Optional<Registrar> registrarResult = service.getById(registrarId);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No registrar with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        // As with the system alerts, the stored settings are loaded before patching, and a null
        // from the service becomes a 500 response.
        RegistrarAccountPolicySettings result = registrarAccountPolicySettingsService.getRegistrarAccountPolicySettings(registrarId);
        if (result == null) {
            return new ResponseEntity<>(new GenericResponse("01", "Unable to get or create the policy settings at this time", ""), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(new GenericResponse("00", "", registrarAccountPolicySettingsService.update(result, accountPolicySettings)), HttpStatus.OK);
    }

    @PreAuthorize("hasAnyRole('ROLE_SUPER_USER','ROLE_ADMIN')")
    @RequestMapping(value = {"/password_policy/{registrarId}"}, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> getPasswordPolicy(@PathVariable long registrarId) {
        // Returns the password policy for an existing registrar, gated by the same two roles.
        Optional<Registrar> registrarResult = service.getById(registrarId);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No registrar with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(new GenericResponse("00", "", registrarPasswordPolicyService.getRegistrarPasswordPolicy(registrarId)), HttpStatus.OK);
    }

    @PreAuthorize("hasAnyRole('ROLE_SUPER_USER','ROLE_ADMIN')")
    @RequestMapping(value = {"/password_policy/{registrarId}"}, method = RequestMethod.PATCH, produces = "application/json")
    public ResponseEntity<?> updatePasswordPolicy(@PathVariable long registrarId, @RequestBody RegistrarPasswordPolicy incoming) throws FatalObjCopierException
    {
        Optional<Registrar> registrarResult = service.getById(registrarId);
        if (!registrarResult.isPresent()) {
            return new ResponseEntity<>(new GenericResponse("01", "No registrar with the specified id found", ""), HttpStatus.NOT_FOUND);
        }
        // The stored policy is loaded first and passed to update together with the incoming body.
        // A null result stops the request with 500.
        RegistrarPasswordPolicy result = registrarPasswordPolicyService.getRegistrarPasswordPolicy(registrarId);
        if (result == null) {
            return new ResponseEntity<>(new GenericResponse("01", "Unable to get or create the password policy at this time", ""), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(new GenericResponse("00", "", registrarPasswordPolicyService.update(result, incoming)), HttpStatus.OK);
    }

    @PreAuthorizePermission("PERMISSION_CREATE_USER")
    @RequestMapping(value = {"/create_user"}, method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<?> registerUser(@Valid @RequestBody User user) {
        // Email uniqueness is checked before creation, so a duplicate email gives 409 and no user
        // is created.
        if (userService.emailExisted(user.getEmail())) {
            return new ResponseEntity<>(new GenericResponse("01", "The email address has been used", ""), HttpStatus.CONFLICT);
        }
        // The boolean from userService is the only failure signal here. False maps to 500, and on
        // success no user data is returned.
        boolean success = userService.createNewUserGenPassword(user);
        if (!success) {
            return new ResponseEntity<>(new GenericResponse("01", "Unable to register new user at this time", ""), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(new GenericResponse("00", "The user has been successfully registered", ""), HttpStatus.OK);
    }

    @PreAuthorize("hasAnyRole('ROLE_USER','ROLE_SUPER_USER','ROLE_ADMIN')")
    @RequestMapping(value = {"/create_user/bulk"}, method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<?> uploadUsers(@RequestHeader("Authorization") String authorization,
                                         @Valid @RequestPart("file") MultipartFile file) throws FatalObjCopierException, IOException {
        // The caller is resolved from the Authorization header. If no matching member is found the
        // upload is refused with 403 before the file is read.
        Optional<User> userResult = userService.memberFromAuthorization(authorization);
        if (!userResult.isPresent())
            return new ResponseEntity<>(new GenericResponse("01", "Unable to find member account. Ensure you are logged into the system", ""), HttpStatus.FORBIDDEN);
        // The resolved uploader and the file are passed together, and the call's result is not
        // inspected. The 201 reply carries a null payload, and exceptions from the service
        // propagate out of the handler.
        userService.createUserFromExcel(userResult.get(), file);
        return new ResponseEntity<>(new GenericResponse("00", "", null), HttpStatus.CREATED);
    }

    @PreAuthorize("hasAnyRole('ROLE_USER','ROLE_SUPER_USER','ROLE_ADMIN')")
    @RequestMapping(value = {"/export_users"}, method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<?> exportUsers(@RequestHeader("Authorization") String authorization,
                                         @RequestParam(required = false) String firstName,
                                         @RequestParam(required = false) String lastName,
                                         @RequestParam(required = false) String middleName,
                                         @RequestParam(required = false) String email,
                                         @RequestParam(required = false) String gender,
                                         @RequestParam(required = false) String phone,
                                         @RequestParam(required = false) String occupation,
                                         @RequestParam(required = false) String maritalStatus,
                                         @RequestParam(required = false) String address,
                                         @RequestParam(required = false) String country,
                                         @RequestParam(required = false) String city,
                                         @RequestParam(required = false) String postalCode,
                                         @RequestParam(required = false) String stateOfOrigin,
                                         @RequestParam(required = false) String chn,
                                         @RequestParam(required = false) String accountNumber,
                                         @RequestParam(required = false, defaultValue = "0") Long userGroupId,
                                         @RequestParam(required = false, defaultValue = "0") Long workflowRoleId,
                                         @RequestParam(required = false, defaultValue = "01-01-1111") String dobDateBeforeStr,
                                         @RequestParam(required = false, defaultValue = "01-01-9999") String dobDateAfterStr,
                                         Pageable pageable

    ) throws ParseException, FileNotFoundException {
        // As in the bulk upload, the exporting member is resolved from the Authorization header
        // first, and an unknown caller gets 403.
        Optional<User> userResult = userService.memberFromAuthorization(authorization);
        if (!userResult.isPresent())
            return new ResponseEntity<>(new GenericResponse("01", "Unable to find member account. Ensure you are logged into the system", ""), HttpStatus.FORBIDDEN);
        // listUsers takes the two date-of-birth strings before the two ids, unlike this handler's
        // parameter order, so keep that order when editing. When omitted, the date bounds arrive
        // as the literal strings 01-01-1111 and 01-01-9999 and the ids as 0.
        Page<User> users = userService.listUsers(firstName, lastName, middleName, email, gender, phone, occupation,
                maritalStatus, address, country, city, postalCode,
                stateOfOrigin, chn, accountNumber, dobDateBeforeStr, dobDateAfterStr, userGroupId, workflowRoleId, pageable);
        // users.get() streams only the content of the requested page. With Spring's default page
        // size, that means at most the first 20 matches are exported unless page and size are
        // given.
        userService.exportUsersCSV(userResult.get(), users.get());
        // The reply uses status 204, while the export itself is written by exportUsersCSV for the
        // resolved member.
        return new ResponseEntity<>(new GenericResponse("00", "", ""), HttpStatus.NO_CONTENT);
    }

}
