/*
 * JPA entity for a user, stored in the users table. UserService also uses its JSON shape as the
 * column layout for both spreadsheet import and CSV export.
 */
package com.ap.greenpole.usermodule.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Entity
@Table(name = "users")
public class User {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * Bean validation requires a non-blank, well-formed email. UserRepository looks users up by
     * it, and UserService matches the token subject against it.
     */
    @NotBlank
    @Email
    private String email;
    private String firstName;
    private String lastName;
    private String middleName;
    private String gender;
    private String phone;
    private String occupation;
    private String maritalStatus;
    private String address;
    private String country;
    private String city;
    private String postalCode;
    private String stateOfOrigin;
    private String chn;
    private String accountNumber;
    /**
     * dd-MM-yyyy applies to JSON in both directions. Spreadsheet text 02-03-1985 becomes 2 March
     * 1985, and CSV export writes it back the same way.
     */
    @JsonFormat(pattern = "dd-MM-yyyy")
    private LocalDate dob;
    private Long userGroupId;
    private Long workflowRoleId;
    /**
     * Holds the BCrypt hash. JsonIgnore keeps it out of responses and exported CSV, and stops JSON
     * input from setting it.
     */
    @JsonIgnore
    private String password;
}
