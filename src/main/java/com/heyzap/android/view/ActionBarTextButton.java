/*
 * Declares an empty class with no fields, methods or explicit supertype.
 */
package com.heyzap.android.view;

public class ActionBarTextButton {}
