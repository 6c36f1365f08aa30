/*
 * Marker checked exception with no message or fields of its own.
 */
package com.lorvidex.neurozoid.exception;

public class UsernameOrPasswordInvalidException extends Exception {
}
