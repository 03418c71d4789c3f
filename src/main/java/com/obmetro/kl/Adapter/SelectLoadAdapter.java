/*
 * Only declared as a field type in SelectLineFragment; nothing builds or calls it.
 */
package com.obmetro.kl.Adapter;

public class SelectLoadAdapter {
}
