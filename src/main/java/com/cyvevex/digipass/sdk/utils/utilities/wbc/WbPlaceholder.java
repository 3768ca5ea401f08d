/*
 * Declares an empty class with no fields or methods.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

public class WbPlaceholder {
}
