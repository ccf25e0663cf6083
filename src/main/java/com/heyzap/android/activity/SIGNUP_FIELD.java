/*
 * Lists the three sign-up fields: username, password and email.
 */
package com.heyzap.android.activity;

enum SIGNUP_FIELD {
        USERNAME,
        PASSWORD,
        EMAIL
 }
