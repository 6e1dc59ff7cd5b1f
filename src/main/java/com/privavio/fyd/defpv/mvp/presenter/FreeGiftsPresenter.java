/*
 * Presenter that stores the IFreeGiftsActivity view passed to its constructor and defines no other
 * members.
 */
package com.privavio.fyd.defpv.mvp.presenter;

import com.privavio.fyd.defpv.mvp.iview.IFreeGiftsActivity;

public class FreeGiftsPresenter  {

    private IFreeGiftsActivity mIFreeGiftsActivity;

    public FreeGiftsPresenter(IFreeGiftsActivity view) {
        mIFreeGiftsActivity = view;
    }
}
