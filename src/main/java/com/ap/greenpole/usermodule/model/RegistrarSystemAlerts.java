/*
 * JPA entity for one registrar's email and SMS alert switches, linked by registrarId. The boxed
 * Booleans stay null until set.
 */
package com.ap.greenpole.usermodule.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class RegistrarSystemAlerts {

    @Id
    @GeneratedValue
    private Long id;
    private Long registrarId;
    private Boolean emailAlert;
    private Boolean smsAlert;
}
