package com.drabetro.tracker.event.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Common part of every server reply: its status, a message and an error code. NetworkManager also
 * builds failures itself, through the no-argument constructor.
 */
public class NetworkResponse {

    @Expose private ResponseStatus status;
    @Expose private String message;
    @Expose @SerializedName("error_code") private int errorCode;

    public NetworkResponse() {
    }

    public boolean isSuccess() {
        return status == ResponseStatus.SUCCESS;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public enum ResponseStatus {
        @SerializedName("success")
        SUCCESS,
        @SerializedName("fail")
        FAIL
    }
}
