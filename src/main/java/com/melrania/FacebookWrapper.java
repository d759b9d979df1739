/*
 * Declares an empty public class with no fields or methods.
 */
package com.melrania;

public class FacebookWrapper  
{
}
