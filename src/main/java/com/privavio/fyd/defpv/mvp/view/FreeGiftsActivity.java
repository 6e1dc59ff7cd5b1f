/*
 * Shows the free-gifts screen, where tapping one of three cards opens the user's mail app with a
 * pre-filled support message. The subject and body of that message come from string resources. The
 * back icon closes the screen. The presenter is created with this activity as its view when the
 * activity object is constructed.
 */
package com.privavio.fyd.defpv.mvp.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.mvp.iview.IFreeGiftsActivity;
import com.privavio.fyd.defpv.mvp.presenter.FreeGiftsPresenter;
import com.privavio.fyd.defpv.ui.activity.BaseActivity;

public class FreeGiftsActivity extends BaseActivity implements IFreeGiftsActivity{

    /**
     * The field initializer runs before onCreate, so the presenter holds the activity before its
     * layout exists.
     */
    private FreeGiftsPresenter mPresenter= new FreeGiftsPresenter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_gifts);
        initView();

    }

    private static final String TAG = "CC_FreeGiftsAc";
    /**
     * Must run after setContentView, since findViewById looks the ids up in the inflated layout.
     */
    private void initView(){
        //返回
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        //menu0
        findViewById(R.id.card0).setOnClickListener(v -> {
            turnToEmail(getString(R.string.Free_Battery),
                    getString(R.string.Free_Battery_Content));
        });
        //menu1
        findViewById(R.id.card1).setOnClickListener(v ->{
            turnToEmail(getString(R.string.Free_Lipo_BAG),
                    getString(R.string.Free_Lipo_BAG_Content));
        });
        //menu2
        findViewById(R.id.card2).setOnClickListener(v ->{
            turnToEmail(getString(R.string.Free_PROPELLERS),
                    getString(R.string.Free_PROPELLERS_Content));
        });

    }

    private void turnToEmail(String subject, String text) {
        // ACTION_SENDTO with a bare mailto: URI limits the matching apps to email handlers; the
        // recipient goes in EXTRA_EMAIL as an array.
        Intent data=new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse("mailto:"));
        String[] addressList = {"support@vendor.example"};
        data.putExtra(Intent.EXTRA_EMAIL, addressList);
        data.putExtra(Intent.EXTRA_SUBJECT, subject);//标题
        data.putExtra(Intent.EXTRA_TEXT, text);//正文内容
        // With no app that handles mailto, the tap is only logged.
        try {
            startActivity(data);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "turnToEmail: no email app", e);
        }
    }

    @Override
    public void showProgress() {

    }
}
