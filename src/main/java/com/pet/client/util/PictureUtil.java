/*
 * Declares an empty public class with no fields or methods.
 */
package com.pet.client.util;

public class PictureUtil {
}
