package com.wellelio.nutapp.entity;

/**
 * One row of the contact list: the channel's name and the number or address to copy.
 */
public class ContactInfo {
    public String name;
    public String info;
}
