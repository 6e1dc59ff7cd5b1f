/*
 * View contract for the free-gifts screen; its single method, showProgress, has an empty body in
 * FreeGiftsActivity.
 */
package com.privavio.fyd.defpv.mvp.iview;

public interface IFreeGiftsActivity{

    void showProgress();
}
