/*
 * Holds no state or behavior; Facebook keeps one shared instance of it.
 */
package com.dorvaren.facebook;

public class SessionStatusCallback {
}
