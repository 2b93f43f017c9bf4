/*
 * Empty class with no fields or methods, so it has no behaviour.
 */
package com.velrano.wmapp.utils;

public class SharingActivity {
}
