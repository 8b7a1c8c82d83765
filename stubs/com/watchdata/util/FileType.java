/*
 * Stand-in for the maker's utility library (not to be had): the kinds of certificate file that
 * CertUtil reads.
 */
package com.watchdata.util;

public enum FileType {
    CER, PFX, P7B
}
