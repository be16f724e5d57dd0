/*
 * Turns exceptions thrown from controllers into ResponseResult bodies. File validation failures
 * become 400 responses, and any other Exception or Throwable becomes a 500. Each body has success
 * false and the exception's message. Spring picks the most specific matching handler, so
 * FileValidationException reaches the first method even though the other two also match it.
 */
package org.zaldaria.common.exceptions;

import org.zaldaria.common.controller.ResponseResult;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(FileValidationException.class)
    public ResponseEntity<?> handleFileValidation(FileValidationException e) {
        var responseResult = new ResponseResult();
        responseResult.code = HttpStatus.BAD_REQUEST.value();
        responseResult.success = false;
        responseResult.message = e.getMessage();
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(responseResult);
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<?> handleAllException(Exception e) {
        var errorMsg = new ResponseResult();
        errorMsg.code = HttpStatus.INTERNAL_SERVER_ERROR.value();
        errorMsg.success = false;
        errorMsg.message = e.getMessage();
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMsg);
    }

    /**
     * Covers throwables that are not Exceptions, such as Errors, which the Exception handler does
     * not match.
     */
    @ExceptionHandler(Throwable.class)
    public ResponseEntity<?> handleAllThrowable(Throwable e) {
        var errorMsg = new ResponseResult();
        errorMsg.code = HttpStatus.INTERNAL_SERVER_ERROR.value();
        errorMsg.success = false;
        errorMsg.message = e.getMessage();
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMsg);
    }
}
