/*
 * Response envelope with a status string, a message and any payload under data, which the tests
 * read as $.data.
 */
package com.ap.greenpole.usermodule.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GenericResponse {

    private String status;
    private String message;
    private Object data;
}
