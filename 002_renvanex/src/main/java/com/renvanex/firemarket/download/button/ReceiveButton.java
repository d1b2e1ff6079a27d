/*
 * Declares an empty class in the button package, with no fields or methods.
 */
package com.renvanex.firemarket.download.button;

public class ReceiveButton {
}
