/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.ixrivan.imaiosecaseviewerandroid.crossRef;

public class CrossRefData {
}
