/*
 * Declares an empty public class in the marine package, with no members.
 */
package org.taldevex.marine;

public class Marine {

}
