/*
 * Declares an empty public class with no fields or methods.
 */
package com.solbefen.more;

public class Advertise {
}
