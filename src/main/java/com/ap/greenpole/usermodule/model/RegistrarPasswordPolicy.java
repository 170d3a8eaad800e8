/*
 * JPA entity for one registrar's password rules, linked by a plain registrarId.
 * RegistrarPasswordPolicyService first saves a row holding only that id, so each rule stays null
 * until patched.
 */
package com.ap.greenpole.usermodule.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class RegistrarPasswordPolicy {

    @Id
    @GeneratedValue
    private Long id;
    private Long registrarId;
    private Integer minLength;
    private Boolean requireDigit;
    private Boolean requireSpecialCharacter;
    private Integer expiryDays;
}
