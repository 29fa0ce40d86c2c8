/*
 * Declares an empty public class with no fields or methods.
 */
package com.solbefen.handler;

public class CallbackRegisterHandler {
}
