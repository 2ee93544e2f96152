/*
 * Generic response envelope holding a status code, a typed payload, error text and an hmac string.
 */
package com.wellelio.nutapp.rxApi.model;

public class ApiResponse<T> {
    public int ret;
    public T data;
    public String error;
    public String hmac;
}
