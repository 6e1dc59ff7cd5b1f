package com.privavio.fyd.defpv.ui.adapter;

/**
 * MainActivity declares a field of this type but never creates or uses it.
 */
public class HueAdapter {
}
