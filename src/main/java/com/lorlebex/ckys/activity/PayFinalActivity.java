/*
 * Shows a completed payment: the method label and the amount taken from the launching intent, with
 * options to view the order or leave. Viewing the order opens OrderDetailWebViewActvity with an
 * order built from the oid and ordermoney extras; back and continue shopping only finish this
 * screen.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.OrderEntity;
import com.lorlebex.ckys.utils.Utils;

import org.json.JSONObject;

public class PayFinalActivity extends Activity {
    private String TAG = "PayFinalActivity";

    //view
    private TextView tv_paymoney,tv_paymethod;
    private LinearLayout ll_order,ll_shopping,ib_back;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.pay_final);
        ib_back = findViewById(R.id.ib_back);
        ll_order = findViewById(R.id.ll_order);
        ll_shopping = findViewById(R.id.ll_shopping);
        tv_paymoney = findViewById(R.id.tv_paymoney);
        tv_paymethod = findViewById(R.id.tv_paymethod);
        // Only wxpay, alipay and unionpay get a label; a missing or unknown value leaves the
        // layout's default text.
        String paymethode = getIntent().getStringExtra("paymethod");
        if(Utils.isNotEmptyString(paymethode)){
            if(paymethode.equals("wxpay")){
                tv_paymethod.setText("微信支付");
            }else if(paymethode.equals("alipay")){
                tv_paymethod.setText("支付宝支付");
            }else if(paymethode.equals("unionpay")){
                tv_paymethod.setText("银联支付");
            }
        }
        // The amount is shown as received, without the ￥ prefix the payment screen adds; a missing
        // extra shows empty text.
        tv_paymoney.setText(getIntent().getStringExtra("ordermoney"));
        //查看订单
        ll_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                // The order detail reads its order under "data". The status is fixed as paid
                // because this screen is only opened after a success.
                OrderEntity order = new OrderEntity(new JSONObject());
                order.setId(getIntent().getStringExtra("oid"));
                order.setOrderstatus("已付款");
                order.setOrdermoney(getIntent().getStringExtra("ordermoney"));
                i.putExtra("data", order);
                i.setClass(PayFinalActivity.this, OrderDetailWebViewActvity.class);
                startActivity(i);
                // This screen finishes after opening the detail, so going back from the detail
                // does not return here.
                finish();
            }
        });
        //返回按钮
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //继续购物
        ll_shopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
