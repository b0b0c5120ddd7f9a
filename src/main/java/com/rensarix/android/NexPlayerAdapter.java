/*
 * Declares an empty public class with no fields or methods.
 */
package com.rensarix.android;

public class NexPlayerAdapter {
}
