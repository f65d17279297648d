/*
 * Declares an empty ShareUtil class with no fields or methods.
 */
package com.dk.util;

public class ShareUtil {
}
