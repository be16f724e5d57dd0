/*
 * The body every controller answers with: the data, a code (0 on success), a success flag and a
 * message for failures.
 */
package org.zaldaria.common.controller;

public class ResponseResult {
    public Object data;
    public int code;
    public boolean success;
    public String message;
}
