/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixtavan.live.app;

public class DataBindingInfo {
}
