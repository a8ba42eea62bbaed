/*
 * Declares an empty public class with no fields or methods.
 */
package com.brivera.tgps.v2015;

public class Egnos
{
}
