/*
 * JPA entity for a registrar with a generated id. Bean validation requires its name to be
 * non-blank.
 */
package com.ap.greenpole.usermodule.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Entity
public class Registrar {

    @Id
    @GeneratedValue
    private Long id;
    @NotBlank
    private String name;
    private String address;
    private String email;
    private String phone;
    private String currency;
    private String country;
    /**
     * Stored as a large object. Jackson writes byte arrays as Base64 text, so the bytes 1, 2, 3
     * appear as AQID.
     */
    @Lob
    private byte[] logo;
}
