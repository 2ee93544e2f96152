package com.wellelio.nutapp.entity;

/**
 * A third-party account that a share goes to (ShareSendAuth.sendWebPage). No member of it is
 * read.
 */
public class ThirdAccount {
}
