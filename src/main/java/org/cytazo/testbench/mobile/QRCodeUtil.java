/*
 * Declares a class with no fields or methods.
 */
package org.cytazo.testbench.mobile;

public class QRCodeUtil {

}
