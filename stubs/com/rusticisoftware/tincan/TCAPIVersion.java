/*
 * Stand-in for the TinCanJava xAPI client library: the xAPI version a RemoteLRS
 * speaks (only 1.0.0 is used).
 */
package com.rusticisoftware.tincan;

public enum TCAPIVersion
{
	V100
}
