/*
 * Model class with only an empty constructor and no state.
 */
package com.privavio.fyd.defpv.mvp.model;

public class FreeGiftsModel  {

    public FreeGiftsModel() {
    }
}
