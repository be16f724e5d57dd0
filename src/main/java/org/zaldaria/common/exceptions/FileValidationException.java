/*
 * Unchecked exception for rejected file input, marked to map to HTTP 400 Bad Request.
 */
package org.zaldaria.common.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class FileValidationException extends RuntimeException {

    public FileValidationException(String message) {
        super(message);
    }
}
