/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalrefen.sing;

public class DataBindingInfo {
}
