/*
 * Fixed set of device categories, each carrying a display name returned by getCategoryName.
 */
package com.wellelio.nutapp.entity;

public enum DeviceCategory {
    KEY("Key"),WALLET("Wallet"),LAPTOP("Laptop"),SUITCASE("Suitcase"),SATCHEL("Satchel"),
    PET("Pet"),UMBRELLA("Umbrella"),CAMERA("Camera"),REMOTE("Remote"),TOY("Toy"),
    PASSPORT("Passport"),OTHERS("Others");

    private String name ;
    DeviceCategory(String name) {
        this.name = name;
    }

    public String getCategoryName() {
        return name;
    }
}
