package com.symebex.bilimland.utils.enums;

/**
 * State of a request as carried by ApiResponse.
 */
public enum Status {
    LOADING,
    SUCCESS,
    ERROR,
    THROWABLE
}
